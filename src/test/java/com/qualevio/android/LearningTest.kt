/*
 * Runs the learning flows end to end in Robolectric: today's page and notices, word books, the
 * book screen, a study round in four modes, weak words and mistakes, and word audio. recordPlayers
 * must be called before start so that every MediaPlayer the app creates lands in players, and
 * played then matches their data sources against an expected address. When recorded audio is
 * missing or fails, the tests check that TextToSpeech, initialised by hand, speaks the word
 * instead. Setup data such as books, weak words and quiz results goes in through api calls rather
 * than the UI.
 */
package com.qualevio.android

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.media.SpeechEngine
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Jobs 9–13 and 18: today's page, word books, a book, a study round, weak words and mistakes, hearing a word. */
class LearningTest : AppTest() {
    private val players = mutableListOf<ShadowMediaPlayer>()

    /** Recorded audio "plays" (any address the app asks for); the players the app makes are kept. */
    private fun recordPlayers() {
        // Every data source reports a 300 ms duration, so prepare succeeds for any address.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    /**
     * The shadow's data source keeps its address only in a private field, which is read by
     * reflection.
     */
    private fun urls() = players.mapNotNull { it.dataSource }.map { ReflectionHelpers.getField<String>(it, "dataSource") }

    private fun played(path: Regex) = compose.waitUntil(20_000) { urls().any(path::matches) }

    private fun icon(description: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        // The click goes through the semantics action, and the first match is taken when several
        // icons share a description.
        compose.onAllNodes(hasContentDescription(description)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun typeInto(description: String, value: String) {
        // Limited to editable nodes, since the same description may also label non-text nodes.
        val field = hasSetTextAction() and hasContentDescription(description)
        compose.waitUntil(20_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(field).onFirst().performTextReplacement(value)
    }

    private fun ownBook(name: String, vararg words: Pair<String, String>): String =
        api("/books", "POST", json("name" to name)).text("id").also { id ->
            words.forEach { (word, meaning) -> api("/books/$id/words", "POST", json("word" to word, "meaning" to meaning)) }
        }

    /** 20 weak words (the first page of the basic book) and 10 mistakes (an unanswered quiz on a round of the core book). */
    private fun weakAndMistakes() {
        // The first page of the basic book supplies the 20 weak words.
        api("/books/official-basic/words?page=1").rows("words").forEach { api("/weak", "POST", json("wordId" to it.text("id"))) }
        val round = api("/study/rounds", "POST", json("kind" to "new", "book" to "official-core")).text("roundId")
        // Results are posted with an empty body, so every question counts as a mistake and yields
        // 10.
        api("/quizzes/${api("/quizzes", "POST", json("kind" to "unit", "roundId" to round)).text("id")}/results", "POST", json())
    }

    @Test fun todayPlanNoticesAndNewWords() {
        start(newName())
        api("/feedback", "POST", json("message" to "第二条通知"))
        click("我的词库"); click("今日学习")
        waitFor("今日新词已学 0 · 还可学 20")
        icon("消息通知"); waitFor("反馈已回复"); waitFor("欢迎加入")
        click("标记已读"); gone("反馈已回复"); waitFor("欢迎加入")
        // After one notice is marked read, the dashboard still lists one.
        assertEquals(1, api("/dashboard").rows("notices").size)
        click("标记已读"); waitFor("暂无新消息")
        icon("关闭"); click("开始新词学习"); waitFor("1 / 20"); waitFor("apple")
    }

    @Test fun wordBooksListAndCreate() {
        start(newName())
        click("我的词库"); waitFor("基础英语 · 示例"); waitFor("核心词汇 · 示例"); waitFor("还没有私人词书")
        click("新建私人词书"); waitFor("创建词书").assertIsNotEnabled()
        type("词书名称", "周末词书"); click("创建词书"); gone("创建词书"); waitFor("周末词书")
        assertTrue(api("/dashboard").rows("books").any { it.text("name") == "周末词书" && it.optBoolean("private") })
    }

    @Test fun bookPagesSearchAndOwnWords() {
        recordPlayers()
        start(newName())
        val book = ownBook("我的一本")
        click("我的词库"); click("基础英语 · 示例"); waitFor("1 / 2"); click("下一页"); waitFor("2 / 2")
        // The whole address is escaped so the match is literal and exact.
        click("美 /bɪˈɡɪn/"); played(Regex(Regex.escape(StandIn.origin + "/media/words/v1/begin_us.mp3")))
        type("搜索单词或释义", "苹果"); click("搜索"); waitFor("找到 1 个词条"); waitFor("apple  n.")
        icon("返回"); click("我的一本"); click("新增单词")
        // A non-letter word is refused with a validation message.
        type("英文单词", "123"); type("中文释义", "数字"); click("保存单词"); waitFor("请输入有效的英文单词")
        type("英文单词", "zebra"); type("中文释义", "斑马"); save(); waitFor("斑马")
        click("新增单词"); type("英文单词", "yak"); type("中文释义", "牦牛"); save(); waitFor("牦牛")
        click("编辑"); type("中文释义", "斑马；马"); save(); waitFor("斑马；马")
        click("删除"); click("确认删除"); gone("斑马；马")
        // Only yak is left once zebra has been edited and deleted.
        assertEquals(listOf("yak"), api("/books/$book/words?page=1").rows("words").map { it.text("word") })
    }

    /**
     * The wait for the dialog to close ensures the save has finished before the next step.
     */
    private fun save() { click("保存单词"); gone("保存单词") }

    @Test fun studyRoundInFourModes() {
        recordPlayers()
        start(newName())
        val book = ownBook("双词", "cat" to "n. 猫；猫科动物", "dog" to "狗")
        click("我的词库"); click("双词"); click("学习本书"); waitFor("cat"); click("查看释义"); waitFor("猫科动物")
        // A wrong spelling reveals the correct answer.
        click("拼写默写"); typeInto("英文拼写", "kat"); click("检查答案"); icon("查看拼写结果"); waitFor("正确答案：cat")
        click("个人笔记"); typeInto("个人记忆笔记", "像猫叫"); click("保存笔记"); waitFor("笔记已保存")
        click("模糊"); waitFor("2 / 2")
        click("听音识词"); played(Regex(".*/media/words/v1/dog_us\\.mp3"))
        // Surrounding spaces and a capital letter still count as correct.
        typeInto("英文拼写", " Dog "); click("检查答案"); waitFor("拼写正确")
        click("逆向记忆"); click("揭晓单词"); waitFor("dog")
        // This toggle is what saves "meaning":true into the stored study settings checked below.
        click("释义识记"); icon("学习设置"); icon("自动显示释义"); click("完成"); waitFor("很熟悉")
        icon("进入纯净全屏"); gone("逆向记忆"); icon("退出纯净全屏"); waitFor("逆向记忆")
        click("很熟悉"); waitFor("本轮 2 词已完成，学习记录已保存。")
        assertEquals("像猫叫", api("/books/$book/words?page=1").rows("words").first().text("note"))
        // Both words of the round count toward today's new words.
        assertEquals(2, api("/dashboard").optJSONObject("plan")!!.optInt("newToday"))
        assertTrue(SessionVault(context).get("study-settings")!!.contains("\"meaning\":true"))
        click("开始下轮学习"); waitFor("当前没有可学习的单词")
    }

    @Test fun weakWordsAndMistakes() {
        start(newName())
        weakAndMistakes()
        // The 20 weak words span two pages, while the 10 mistakes fit on one.
        click("生词与错题"); waitFor("生词 20 个 · 错题 10 个"); waitFor("1 / 2"); click("下一页"); waitFor("2 / 2")
        click("错题"); waitFor("1 / 1"); waitFor("错 1 次")
        click("生词"); click("移出生词本"); waitFor("生词 19 个 · 错题 10 个")
        click("学习生词"); waitFor("全部生词词书"); waitFor("1 / 19")
        icon("返回"); click("错题测验"); waitFor("1 / 10 · ", substring = true); waitFor("错题测验")
    }

    @Test fun hearWordRecordedOrSpoken() {
        recordPlayers()
        // The UK recording fails with an IOException, so 英 must fall back to TextToSpeech in the
        // UK locale.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StandIn.origin + "/media/words/v1/apple_uk.mp3"), IOException("404"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        start(newName())
        weakAndMistakes()
        // The system speech service connects (Robolectric's TextToSpeech never calls back by itself).
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speech engine is marked ready here, which the app needs before it can speak.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("我的词库"); click("基础英语 · 示例")
        click("美 /ˈæpəl/"); played(Regex(Regex.escape(StandIn.origin + "/media/words/v1/apple_us.mp3")))
        click("英 /ˈæpl/"); compose.waitUntil(20_000) { tts.lastSpokenText == "apple" }
        assertEquals(Locale.UK, tts.currentLanguage)
        click("生词与错题"); click("错题测验"); click("A"); click("确认答案"); click("下一题")
        // Players are cleared so that only the quiz's own audio can match.
        players.clear(); click("播放题目音频")
        played(Regex(Regex.escape(StandIn.origin) + "/media/words/v1/[a-z]+_us\\.mp3"))
    }

    @Test fun speechEngineTakesAbsoluteRecordingsAndSpeaksWordsWithoutOne() {
        recordPlayers()
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val engine = SpeechEngine(context)
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The call runs on the main dispatcher, and the main looper is idled up to 50 × 100 ms
        // until the job finishes.
        fun hear(word: JSONObject) = CoroutineScope(Dispatchers.Main).async { engine.word(word, "us", "https://media.invalid/") }.also { job ->
            repeat(50) { if (!job.isCompleted) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
            assertTrue(job.isCompleted)
        }
        hear(json("word" to "cat", "audio_us" to "https://cdn.invalid/cat.mp3"))
        // An absolute recording address is played as given, and nothing is spoken.
        assertEquals(listOf("https://cdn.invalid/cat.mp3"), urls())
        assertEquals(null, tts.lastSpokenText)
        // With an empty recording the word is spoken in the US locale and no player is made.
        players.clear(); hear(json("word" to "dog", "audio_us" to ""))
        assertEquals(listOf("dog", Locale.US), listOf(tts.lastSpokenText, tts.currentLanguage))
        assertTrue(players.isEmpty())
    }
}
