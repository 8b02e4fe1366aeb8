package com.qualevio.android.data

/** Formats a meaning into at most three part-of-speech blocks, depending on the stored format. */
object ListeningText {
    fun meaning(meaning: String, pos: String = "", format: String = "", sourceLines: List<String>? = null): String {
        data class Block(val pos: String, val text: String)
        val explicitLines = if (format == "raw-source-lines-v1") sourceLines else null
        // pos-groups-v1 splits on line breaks; every other format splits on "；" or ";".
        val rawBlocks = (explicitLines ?: meaning.split(if (format == "pos-groups-v1") Regex("\r?\n") else Regex("[；;]"))
            .map(String::trim).filter(String::isNotBlank))
        // This matches prefixes such as "n." or "v. / adj.".
        val prefix = Regex("^([a-z]+\\.(?:\\s*/\\s*[a-z]+\\.)*)\\s*", RegexOption.IGNORE_CASE)
        var currentPos = pos
        val blocks = mutableListOf<Block>()
        for (raw in rawBlocks) {
            var text = raw
            val match = prefix.find(text)
            // With explicit lines, an unprefixed line gets an empty pos; otherwise it keeps the
            // previous pos, starting from pos.
            currentPos = if (explicitLines != null) match?.groupValues?.get(1).orEmpty() else match?.groupValues?.get(1) ?: currentPos
            if (match != null) text = text.substring(match.value.length)
            // A run of lines with the same pos is merged into one block.
            if (format == "pos-groups-single-field-v1" && blocks.lastOrNull()?.pos == currentPos) {
                blocks[blocks.lastIndex] = Block(currentPos, blocks.last().text + "；" + text)
            } else blocks += Block(currentPos, text)
        }
        return blocks.take(3).joinToString("；") { it.text }
    }
}
