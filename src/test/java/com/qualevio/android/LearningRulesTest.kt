/*
 * Plain JVM unit tests of the JSON readers and the meaning parsers used by listening and study
 * screens, built from hand-made word objects with no app or UI running. Each test feeds small
 * Chinese meanings in the stored formats and compares the exact result.
 */
package com.qualevio.android

import com.qualevio.android.data.ListeningText
import com.qualevio.android.data.examplePairs
import com.qualevio.android.data.flag
import com.qualevio.android.data.listeningMeaning
import com.qualevio.android.data.meaning
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.ui.StudyDefinition
import com.qualevio.android.ui.studyDefinitions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the learning screens read words by: JSON helpers, meanings for listening, definitions for study. */
class LearningRulesTest {
    private fun word(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap())
    /**
     * Builds details_json text naming a meaning format and its list of meaning_zh lines.
     */
    private fun details(format: String, vararg lines: String) =
        """{"meaning_format_normalization":{"format":"$format"},"meaning_zh":[${lines.joinToString(",") { "\"$it\"" }}]}"""

    @Test fun jsonHelpersReadNullsFlagsRowsAndMeanings() {
        val o = JSONObject("""{"gone":null,"n":12,"t":"TRUE","z":"0","x":"yes","one":1,"list":[{"id":1},"skip",{"id":2}],"meaning":"","meaning_zh":"苹果"}""")
        assertEquals("—", text(o, "gone", "—"))
        assertEquals("", o.text("gone"))
        assertEquals("12", text(o, "n"))
        // Traced cases: "TRUE" reads true, "0" false, 1 true and null false; "yes" with default
        // true gives true.
        assertEquals(listOf(true, false, true, true, false), listOf(flag(o, "t"), flag(o, "z"), flag(o, "x", true), flag(o, "one"), o.flag("gone")))
        // The string element in the array is skipped, and only objects are returned.
        assertEquals(listOf(1, 2), rows(o, "list").map { it.optInt("id") })
        assertEquals(emptyList<JSONObject>(), o.rows("missing"))
        // An empty meaning falls back to meaning_zh.
        assertEquals("苹果", meaning(o))
    }

    @Test fun examplePairsComeFromDetailsOrExampleText() {
        val english = """{"example_en":["A cat sat.","Cats run."],"example_zh_cn":["一只猫坐着。"]}"""
        // The Chinese list is shorter than the English one, so the second pair gets an empty
        // translation.
        val expected = listOf("A cat sat." to "一只猫坐着。", "Cats run." to "")
        assertEquals(expected, word("details_json" to JSONObject(english)).examplePairs())
        // details_json is accepted both as an object and as JSON text.
        assertEquals(expected, examplePairs(word("details_json" to english)))
        val text = "A cat sat.\n一只猫坐着。\n\nThe cat runs.\n猫在\n跑。"
        // Unparsable details fall back to example_text: blocks are split on blank lines, the first
        // line is English and the remaining lines stay joined by a newline as the Chinese.
        assertEquals(listOf("A cat sat." to "一只猫坐着。", "The cat runs." to "猫在\n跑。"), word("details_json" to "{broken", "example_text" to text).examplePairs())
    }

    @Test fun listeningMeaningKeepsThreePartOfSpeechBlocks() {
        // Without a format, the result here stops after 吃 and 喂 is dropped.
        assertEquals("苹果；苹果树；吃", ListeningText.meaning("n. 苹果；苹果树；v. 吃；喂"))
        // In the single-field format ";" and "；" split alike, so the n., v. and adj. blocks are
        // kept while adv. is left out.
        assertEquals("苹果；苹果树；吃；喂；红", ListeningText.meaning("n. 苹果；苹果树；v. 吃;喂；adj. 红；adv. 快", format = "pos-groups-single-field-v1"))
        assertEquals("苹果；苹果树；吃", ListeningText.meaning("n. 苹果；苹果树\nv. 吃", format = "pos-groups-v1"))
        // In the raw-lines format the given lines are used and the "n." prefix is stripped, while
        // the first argument is ignored.
        assertEquals("苹果；树", ListeningText.meaning("ignored", "n.", "raw-source-lines-v1", listOf("n. 苹果", "树")))
        // The format and lines come from details_json, so meaning "x" has no effect.
        assertEquals("红；果", word("meaning" to "x", "details_json" to details("raw-source-lines-v1", "adj. 红", "果")).listeningMeaning())
    }

    @Test fun studyDefinitionsSplitByTheStoredFormat() {
        // With no stored format, one n. line splits into two definitions, and the first keeps its
        // trailing "；".
        assertEquals(listOf(StudyDefinition("n.", "苹果；"), StudyDefinition("n.", "苹果树")), studyDefinitions(word("meaning" to "n. 苹果；苹果树")))
        assertEquals(listOf(StudyDefinition("adj.", "快的")), studyDefinitions(word("meaning_zh" to "快的", "pos" to "adj.")))
        assertEquals(
            listOf(StudyDefinition("n.", "苹果；苹果树"), StudyDefinition("adj. / adv.", "快")),
            studyDefinitions(word("meaning" to "n. 苹果；苹果树\nadj. / adv. 快", "details_json" to details("pos-groups-v1")))
        )
        // Within one part-of-speech group, an ASCII ";" comes out as "；".
        assertEquals(
            listOf(StudyDefinition("n.", "苹果；苹果树"), StudyDefinition("v.", "吃")),
            studyDefinitions(word("meaning" to "n. 苹果;苹果树；v. 吃", "details_json" to JSONObject(details("pos-groups-single-field-v1"))))
        )
        // Only the prefixed raw line gets a part of speech. The bare line gets an empty one even
        // though the word's pos is "n.".
        assertEquals(
            listOf(StudyDefinition("n.", "苹果"), StudyDefinition("", "苹果树")),
            studyDefinitions(word("meaning" to "n. 苹果", "pos" to "n.", "details_json" to details("raw-source-lines-v1", "n. 苹果", "苹果树")))
        )
    }
}
