package com.qualevio.android

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class QuizTest : AppTest() {
    /** Studies a round of [words] new words (the daily quota set through the app's own client) and starts its unit quiz. */
    private fun unitQuiz(words: Int) {
        start(newName())
        api("/profile/settings", "PUT", json("dailyQuota" to words))
        click("开始新词学习")
        repeat(words) { click("查看释义"); click("认识") }
        click("来一次单元测试")
        click("A"); click("确认答案"); click("下一题")
    }

    /** A vocabulary test answered "A" throughout: a wrong word goes to the weak book, and the redo asks only the wrong ones. */
    @Test fun vocabularyQuiz() {
        start(newName())
        click("词汇水平基础测试")
        click("开始测试")
        repeat(10) { i ->
            click("A"); click("确认答案"); waitFor("答案已保存，整卷提交后显示结果。")
            click(if (i == 9) "提交试卷" else "下一题")
        }
        waitFor("测验结果")
        val wrong = compose.onAllNodes(hasText("加入生词本")).fetchSemanticsNodes().size
        click("加入生词本"); waitFor("已加入生词本")
        assertEquals(1, api("/weak").rows("items").count { it.flag("weak") })
        click("重做本次错题")
        waitFor("1 / $wrong · 选择正确的释义")
    }

    /** A unit quiz of three words: a choice, an audio question whose audio fails (skipped, not counted), a misspelling;
     *  the result lists the skipped one and the wrong answer, which then makes a mistakes quiz. */
    @Test fun unitQuiz() {
        unitQuiz(3)
        click("播放题目音频"); click("音频故障，跳过本题"); waitFor("已跳过，本题不判错，结果中单独列出。"); click("下一题")
        type("你的英文答案", "zzz"); click("确认答案"); waitFor("回答错误"); click("提交试卷")
        waitFor("未完成题目"); waitFor("你的答案：zzz")
        compose.onNodeWithContentDescription("返回").performClick()
        click("回到今日学习"); click("生词与错题"); click("错题测验")
        waitFor(" · 选择正确的释义", substring = true)
    }

    /** An audio question can be answered once its audio has played to the end. */
    @Test fun audioQuestion() {
        unitQuiz(2)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        click("播放题目音频"); waitFor("重新播放")
        click("A"); waitFor("确认答案").assertIsNotEnabled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("播放题目音频"); waitFor("确认答案").assertIsEnabled().performClick()
        waitFor("提交试卷")
    }

    /** The adventure: closed before any quiz; after a unit quiz answered right, its progress, the boss exercise and a free boss. */
    @Test fun adventure() {
        start(newName())
        click("单词冒险")
        waitFor("请先完成测验")
        // Seeds through the app's own client: one studied word and a unit quiz on it answered right (answers a–d are
        // tried until one is right; the last one stands).
        val round = api("/study/rounds", "POST", json("kind" to "new", "book" to "official-basic"))
        api("/study/ratings", "POST", json("roundId" to round.text("roundId"), "wordId" to round.rows("words")[0].text("id"), "rating" to "GOOD"))
        val quiz = api("/quizzes", "POST", json("kind" to "unit")).text("id")
        "abcd".first { api("/quizzes/$quiz/answers", "POST", json("questionId" to "q1", "answer" to "$it")).flag("correct") }
        api("/quizzes/$quiz/results", "POST", json())
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor("进度：0 / 1")
        type("归位练习题", "apple,0")
        click("提交最终验证")
        waitFor("本轮分数：1 / 1")
        click("生成自由 Boss")
        waitFor("自由 Boss：1 / 3")
    }
}
