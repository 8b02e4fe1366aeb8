/*
 * Builds the study card for the view model's current word and turns that word's JSON meaning into
 * a numbered list of definitions. studyDefinitions splits the meaning text by the word's stored
 * format and tags each piece with a part-of-speech prefix. StudyCard picks the upper stage from
 * the mode and reveal state: headword with UK/US phonetics, a play button, or definitions as a
 * recall prompt. Below it sits either a spelling input or, once revealed, tabs for definitions
 * with examples and a note editor. StudyDefinitions measures the text to fold the list to three
 * lines, and example sentences bold each whole-word match of the headword.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.examplePairs
import com.qualevio.android.data.meaning
import com.qualevio.android.data.text
import org.json.JSONObject

/**
 * Returns one StudyDefinition per meaning piece, or fewer when the single-field format merges
 * pieces that share a part of speech. An empty or blank meaning gives an empty list.
 */
fun studyDefinitions(word: JSONObject): List<StudyDefinition> {
    // details_json may arrive as an object or as a JSON string; a string that does not parse, or
    // any other type, counts as no details.
    val details = when (val raw = word.opt("details_json")) {
        is JSONObject -> raw
        is String -> runCatching { JSONObject(raw) }.getOrNull()
        else -> null
    }
    // With no details or no normalization block, format is empty, which leads to the semicolon
    // split below.
    val format = details?.optJSONObject("meaning_format_normalization")?.optString("format").orEmpty()
    // The meaning_zh array is read only for the raw-source-lines-v1 format; every other format
    // splits meaning() instead.
    val meaningLines = details?.optJSONArray("meaning_zh")
        ?.takeIf { format == "raw-source-lines-v1" }
    // Array entries are taken as they are, with no trimming or blank filter. Split pieces are
    // trimmed and blanks are dropped, so "书；；书籍" gives two items.
    val items = if (meaningLines != null) {
        (0 until meaningLines.length()).map { meaningLines.optString(it) }
    } else {
        word.meaning()
            .split(if (format == "pos-groups-v1") Regex("\\r?\\n") else Regex("[；;]"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }
    // Starting value for the part of speech; the raw-lines branch below replaces it for every
    // item, so it only reaches items in the split modes.
    var pos = word.text("pos")
    // Matches a leading tag such as "n. " or "v. / n. " (letters then a dot, optionally more
    // slash-separated tags), in any case, plus the spaces after it.
    val prefix = Regex("^([a-z]+\\.(?:\\s*/\\s*[a-z]+\\.)*)\\s*", RegexOption.IGNORE_CASE)
    val output = mutableListOf<StudyDefinition>()
    items.forEachIndexed { index, item ->
        val matched = prefix.find(item)
        // Source lines each carry their own part of speech; otherwise the last one found carries over.
        if (meaningLines != null) pos = matched?.groupValues?.get(1).orEmpty()
        else if (matched != null) pos = matched.groupValues[1]
        // The body drops the whole match, trailing spaces included, so "n. 书" gives pos "n." and
        // body "书".
        val body = matched?.let { item.substring(it.value.length) } ?: item
        // Only the single-field format merges. "n. 书" then "n. 书籍" become one entry ("n.",
        // "书；书籍"), and an untagged item merges too because it carries over the previous pos.
        val canMergeSameRole = format == "pos-groups-single-field-v1" &&
            output.lastOrNull()?.pos == pos
        if (canMergeSameRole) {
            // Replaces the last entry with a copy rather than adding one, so indexes stay
            // consecutive.
            output[output.lastIndex] = output.last().copy(text = output.last().text + "；" + body)
        } else {
            // Plain semicolon-split meanings keep the separator on every item but the last: "书；书籍"
            // becomes "书；" and "书籍". Line-based and grouped formats get none.
            val separator = if (
                meaningLines == null &&
                format !in listOf("pos-groups-v1", "pos-groups-single-field-v1") &&
                index < items.lastIndex
            ) "；" else ""
            output.add(StudyDefinition(pos, body + separator))
        }
    }
    return output
}

@Composable
fun StudyCard(
    vm: SwiftViewModel,
    play: (JSONObject, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every branch below reads from this one word, so it always matches the mode and reveal flags
    // read at the same time.
    val word = vm.studyWord
    val itemId = word.text("id")
    // Combining id and mode means the same word in another mode counts as a fresh card, both for
    // the frame and for the fold state keyed from it.
    val itemKey = "${itemId}:${vm.mode}"
    // Resets to the definitions tab whenever the word or the mode changes.
    var activePanel by remember(itemId, vm.mode) { mutableIntStateOf(0) }
    LearningCardFrame(modifier, "study-card", itemKey) {
        Box(Modifier.fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 44.dp)
                    .padding(top = 12.dp, bottom = 22.dp)
                    .testTag("study-word-stage"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The headword and phonetics show in meaning mode or after reveal. Before reveal,
                // listening mode hides the word behind a play button and all other modes show the
                // definitions as the prompt.
                if (vm.mode == "meaning" || vm.revealed) {
                    // The word never wraps (one line, no soft wrap); a long word scrolls sideways
                    // instead of breaking.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Center) {
                        Text(
                            word.text("word"),
                            modifier = Modifier.testTag("study-word"),
                            color = TextInk,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-1).sp,
                            lineHeight = 46.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    // The box reserves only 21dp of layout height, while requiredHeight lets the
                    // centred row inside take 44dp. The speaker targets stay tall and the
                    // headword's spacing stays tight.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(21.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(
                            Modifier
                                .requiredHeight(44.dp)
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Order fixes UK first. Each accent reads "ipa_uk" or "ipa_us" and
                            // shows a dash when that field is blank.
                            listOf("uk", "us").forEach { accent ->
                                Row(
                                    Modifier
                                        .height(44.dp)
                                        .clickable { play(word, accent) }
                                        .semanticsLabel(if (accent.uppercase() == "UK") "英式发音" else "美式发音"),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        (if (accent.uppercase() == "UK") "英" else "美") + " /${word.text("ipa_$accent").ifBlank { "—" }}/",
                                        fontSize = 12.sp,
                                        color = TextMuted,
                                        lineHeight = 21.sp,
                                        softWrap = false,
                                        maxLines = 1,
                                    )
                                    Glyph("learn_speaker", Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                } else if (vm.mode == "listening") {
                    // Before reveal this is the only way to hear the word, and it uses the accent
                    // chosen in vm.studyAccent rather than a fixed one.
                    Box(
                        Modifier
                            .size(88.dp)
                            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(24.dp))
                            .border(1.dp, Border, RoundedCornerShape(24.dp))
                            .clickable { play(word, vm.studyAccent) }
                            .semanticsLabel("播放单词发音"),
                        contentAlignment = Alignment.Center,
                    ) { Glyph("learn_head", Modifier.size(44.dp), MaterialTheme.colorScheme.primary) }
                } else {
                    // The ":recall" suffix keeps this fold state separate from the one the
                    // revealed detail uses for the same item.
                    StudyDefinitions(word, "$itemKey:recall", recall = true)
                }
            }
            // Icon and spoken label both follow the current pureFocus value, so they always
            // describe the action a tap will take.
            IconAction(
                if (vm.pureFocus) "learn_minimize" else "learn_maximize",
                if (vm.pureFocus) "退出纯净全屏" else "进入纯净全屏",
                { vm.pureFocus = !vm.pureFocus },
                Modifier.align(Alignment.TopStart),
            )
            // Opening settings only sets vm.dialog; whatever observes that value shows the dialog.
            IconAction(
                "learn_settings",
                "学习设置",
                { vm.dialog = "study-settings" },
                Modifier.align(Alignment.TopEnd),
            )
        }
        DividerLine(Modifier.testTag("study-detail-divider"))
        Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
            // The answer box exists only for the two typed modes and only until reveal. Pressing
            // Done on the keyboard is what reveals.
            if (!vm.revealed && vm.mode in listOf("spelling", "listening")) {
                StudyInput(
                    vm.answer,
                    { vm.answer = it },
                    "英文拼写",
                    "输入你记住的英文",
                    multiline = false,
                    enabled = !vm.busy,
                    onDone = { vm.revealed = true },
                )
            } else if (vm.revealed) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tabs take all the space the spelling badge leaves; the badge appears
                    // only when something was typed in a typed mode.
                    StudyDetailTabs(activePanel, Modifier.weight(1f)) { activePanel = it }
                    if (vm.mode in listOf("spelling", "listening") && vm.answer.isNotBlank()) {
                        SpellingFeedback(vm.answer, word.text("word"))
                    }
                }
                if (activePanel == 0) {
                    StudyWordDetail(word, "$itemKey:revealed")
                } else {
                    // The draft starts from the saved note and stays local until "保存笔记". The
                    // remember sits inside this branch, so leaving the note tab drops an unsaved
                    // draft and the note is read again on return.
                    var note by remember(word.text("id")) { mutableStateOf(word.text("note")) }
                    StudyInput(
                        note,
                        { note = it },
                        "个人记忆笔记",
                        "写下你的记忆线索",
                        multiline = true,
                        enabled = !vm.busy,
                    )
                    Spacer(Modifier.height(12.dp))
                    Primary("保存笔记", { vm.saveNote(note) }, enabled = !vm.busy)
                }
            }
        }
    }
}

/**
 * A bordered text field with a placeholder. The single-line form turns off autocorrect and
 * capitalization and uses an ASCII keyboard with a Done action, so typed spelling reaches the
 * check as entered.
 */
@Composable
private fun StudyInput(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    hint: String,
    multiline: Boolean,
    enabled: Boolean,
    onDone: () -> Unit = {},
) {
    // The test tag includes the label, which tells the spelling field and the note field apart.
    Box(Modifier.fillMaxWidth().testTag("study-input-frame-$label")) {
        BasicTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (multiline) 112.dp else 48.dp)
                .background(Surface, RoundedCornerShape(12.dp))
                .border(1.dp, Border, RoundedCornerShape(12.dp))
                .padding(horizontal = 13.dp, vertical = 12.dp)
                .semanticsLabel(label),
            enabled = enabled,
            textStyle = TextStyle(
                color = TextInk,
                fontSize = if (multiline) 14.sp else 18.sp,
                lineHeight = 24.sp,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = if (multiline) KeyboardType.Text else KeyboardType.Ascii,
                imeAction = if (multiline) ImeAction.Default else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = !multiline,
            decorationBox = { inner ->
                Box {
                    // The hint is drawn under the inner field in the same box and vanishes as soon
                    // as one character is typed.
                    if (value.isEmpty()) {
                        Text(
                            hint,
                            color = TextMuted,
                            fontSize = if (multiline) 14.sp else 18.sp,
                            lineHeight = 24.sp,
                        )
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * Shows a green "correct" label or an error toggle that opens a popup with both spellings side by
 * side.
 */
@Composable
private fun SpellingFeedback(answer: String, word: String) {
    // Only the answer is trimmed, and case is ignored: " Apple " matches "apple".
    if (answer.trim().equals(word, ignoreCase = true)) {
        GlyphLabel("拼写正确", "check", 12.sp, Teal, Modifier, true)
    } else {
        // The popup closes again whenever the answer or the target word changes.
        var open by remember(answer, word) { mutableStateOf(false) }
        Box {
            Row(
                Modifier
                    .heightIn(min = 44.dp)
                    .clickable { open = !open }
                    .semanticsLabel("查看拼写结果"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("拼写有误", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Glyph("learn_down", Modifier.size(16.dp), MaterialTheme.colorScheme.error)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                Column(
                    Modifier.widthIn(max = 280.dp).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("你的拼写：$answer", color = MaterialTheme.colorScheme.error)
                    Text("正确答案：$word", color = TextInk)
                }
            }
        }
    }
}

/**
 * Renders the definitions in a numbered list, folded to three text lines until expanded; recall
 * mode uses larger type. The key argument scopes the expanded flag.
 */
@Composable
fun StudyDefinitions(w: JSONObject, key: Any, recall: Boolean = false) {
    // Keyed on the JSON text, so parsing runs again only when the word's content changes, not on
    // every recomposition.
    val definitions = remember(w.toString()) { studyDefinitions(w) }
    var expanded by remember(key) { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = TextStyle(
        color = TextInk,
        fontSize = if (recall) 23.sp else 17.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = if (recall) 34.5.sp else 28.9.sp,
    )
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .testTag(if (recall) "study-recall-meaning" else "study-meaning"),
    ) {
        // Line count of each definition at the available width, less `reserved` pixels.
        fun lineCounts(reserved: Int): List<Int> = definitions.map { definition ->
            val posWidth = if (definition.pos.isBlank()) 0
            else measurer.measure(definition.pos, TextStyle(fontSize = 11.sp)).size.width +
                with(density) { 19.dp.roundToPx() }
            // At least 1 pixel, so a very narrow container still gives a valid width constraint.
            val width = (constraints.maxWidth - reserved - with(density) { 23.dp.roundToPx() } - posWidth)
                .coerceAtLeast(1)
            measurer.measure(definition.text, style, constraints = Constraints(maxWidth = width)).lineCount
        }

        // Folding kicks in once the definitions wrap past three lines; the toggle then takes room on the right.
        val foldable = lineCounts(0).sum() > 3
        // Measured again with 56dp held back for the toggle, since folding narrows the text
        // column.
        val counts = lineCounts(if (foldable) with(density) { 56.dp.roundToPx() } else 0)
        Row(
            Modifier.fillMaxWidth().padding(end = if (foldable) 4.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A budget of three lines shared in order. With counts [2, 2, 1] the first gets
                // maxLines 3 and shows 2, the second gets 1 and is clipped, and the third gets 0
                // and is hidden.
                var remaining = 3
                definitions.forEachIndexed { index, definition ->
                    val maxLines = if (expanded) Int.MAX_VALUE else remaining.coerceAtLeast(0)
                    if (maxLines > 0) {
                        Row(
                            Modifier.fillMaxWidth().testTag("study-definition-$index"),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // Numbers start at 1 and are padded to two digits: "01", "02".
                            Text(
                                (index + 1).toString().padStart(2, '0'),
                                Modifier.width(14.dp).alignByBaseline(),
                                color = TextMuted,
                                fontSize = 11.sp,
                            )
                            if (definition.pos.isNotBlank()) {
                                Text(
                                    definition.pos,
                                    Modifier
                                        .alignByBaseline()
                                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(5.dp))
                                        .padding(horizontal = 5.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 11.sp,
                                    lineHeight = 23.sp,
                                )
                            }
                            Text(
                                definition.text,
                                Modifier.weight(1f).alignByBaseline(),
                                overflow = TextOverflow.Clip,
                                maxLines = maxLines,
                                style = style,
                            )
                        }
                    }
                    // The budget drops for every definition, even hidden ones or when expanded;
                    // once negative, every later one is skipped while folded.
                    remaining -= counts[index]
                }
            }
            if (foldable) {
                FoldToggle(expanded, if (expanded) "收起释义" else "展开全部释义") { expanded = !expanded }
            }
        }
    }
}

/**
 * Shows the definitions, then, if the word has examples, a ruled list with only the first example
 * until expanded.
 */
@Composable
private fun StudyWordDetail(w: JSONObject, key: Any) {
    StudyDefinitions(w, key)
    Spacer(Modifier.height(16.dp))
    val examples = w.examplePairs()
    if (examples.isNotEmpty()) {
        DividerLine()
        var expanded by remember(key) { mutableStateOf(false) }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp, end = if (examples.size > 1) 4.dp else 0.dp)
                .testTag("study-examples"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The rule is drawn before the padding, so the 3dp bar covers the column's full height
            // at its left edge and the 15dp inset keeps text clear of it.
            Column(
                Modifier.weight(1f).drawExampleRule().padding(start = 15.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Folded shows exactly one example; the toggle exists only when there is more than
                // one.
                examples.take(if (expanded) examples.size else 1).forEach { (english, chinese) ->
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        HighlightedExampleEnglish(english, w.text("word"))
                        if (chinese.isNotBlank()) {
                            Text(chinese, color = TextMuted, fontSize = 17.sp, lineHeight = 28.9.sp)
                        }
                    }
                }
            }
            if (examples.size > 1) {
                FoldToggle(expanded, if (expanded) "收起例句" else "展开完整例句") { expanded = !expanded }
            }
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Walks the matches in order, copying the plain text between them and styling each match in its
 * original casing. "Apples and an apple" with "apple" bolds only the last word, since "Apples"
 * fails the word boundary.
 */
fun highlightExampleEnglish(english: String, word: String, color: Color): AnnotatedString = buildAnnotatedString {
    if (word.isBlank()) {
        append(english)
    } else {
        var cursor = 0
        // The word is escaped, so dots or other regex characters in it match literally.
        Regex("\\b" + Regex.escape(word) + "\\b", RegexOption.IGNORE_CASE).findAll(english).forEach { match ->
            append(english.substring(cursor, match.range.first))
            withStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold)) {
                append(match.value)
            }
            // The cursor moves past each match so the text after the last one is copied exactly
            // once below.
            cursor = match.range.last + 1
        }
        append(english.substring(cursor))
    }
}

@Composable
fun HighlightedExampleEnglish(english: String, word: String, lineHeight: TextUnit = 31.35.sp) {
    // Lighter highlight on dark surfaces, deeper blue on light ones.
    val highlight = Color(if (Surface.luminance() < 0.5f) 0xFF93B4FF else 0xFF245BE8)
    // Rebuilt only when the sentence, the word or the chosen highlight colour changes.
    val annotated = remember(english, word, highlight) { highlightExampleEnglish(english, word, highlight) }
    Text(annotated, color = TextInk, fontSize = 19.sp, lineHeight = lineHeight)
}

private fun Modifier.drawExampleRule(): Modifier = this.then(
    Modifier.drawBehind {
        // A fixed 3dp bar, as tall as the content it sits behind.
        drawRect(Color(0xFF7C9EF4), size = Size(3.dp.toPx(), size.height))
    },
)
