package com.qualevio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.Rules
import com.qualevio.android.data.flag
import com.qualevio.android.data.meaning
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import org.json.JSONObject

/**
 * Today's plan from the dashboard, the new-word and review rounds, and the routes that
 * navigationRoot puts under home (listen, vocabulary, adventure). Notices open from the header.
 */
@Composable
fun HomeScreen(model: SwiftViewModel) {
    val plan = model.dashboard.objectAt("plan")
    val business = model.dashboard.objectAt("business")
    Panel {
        SectionHeading(
            "今日计划",
            // Free users learn at most business.freeDailyNew new words a day, whatever their plan.
            if (model.user.flag("member")) "每日新词 ${plan.number("dailyQuota")} · 每日复习 ${plan.number("reviewLimit")}"
            else "每日新词 ${plan.number("dailyQuota")} · 每日复习 ${plan.number("reviewLimit")} · 免费用户每日最多 ${business.number("freeDailyNew", 20)} 个新词",
            "home"
        )
        Text("今日新词已学 ${plan.number("newToday")} · 还可学 ${plan.number("newLeft")}", color = textInk, fontSize = 15.sp)
        Text("待复习 ${plan.number("reviewDue")} 词 · 今日已复习 ${plan.number("reviewedToday")}", color = textMuted, fontSize = 13.sp)
        // A blank book id lets the server pick the first book that still has new words.
        Button(
            { model.startStudy("new", "") },
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("start-new"),
            !model.busy,
            shape = VisualDesign.controlShape
        ) {
            Text(text = "开始新词学习", fontWeight = FontWeight.SemiBold)
        }
        if (plan.number("reviewDue") > 0) {
            Primary("复习到期单词", { model.startStudy("review", "") }, enabled = !model.busy, secondary = true, testTag = "start-review")
        }
    }
    listOf(
        Triple("listen", "随身听", "选一本词书，边走边听单词") to "learn_head",
        Triple("vocabulary", "词汇水平基础测试", "释义选择与拼写，估算你的基础词汇水平") to "stats",
        Triple("adventure", "单词冒险", "用学过的单词闯关") to "adventure"
    ).forEach { (entry, icon) ->
        Panel(Modifier.clip(VisualDesign.cardShape).clickable { model.open(entry.first) }) {
            SectionHeading(entry.second, entry.third, icon)
        }
    }
}

/**
 * The official and private word books from the dashboard; tapping one opens route book.
 */
@Composable
fun BooksScreen(model: SwiftViewModel) {
    val (own, official) = model.books.partition { it.flag("private") }
    BookPanel(model, official, "官方词书", "共 ${official.size} 本", "暂无官方词书") {}
    BookPanel(model, own, "私人词书", "可新增、编辑和删除单词", "还没有私人词书") {
        Primary("新建私人词书", { model.dialog = "new-book" }, secondary = true, icon = "plus", testTag = "new-book")
    }
}

@Composable
private fun BookPanel(model: SwiftViewModel, books: List<JSONObject>, title: String, caption: String, empty: String, footer: @Composable () -> Unit) {
    Panel {
        Heading(title, caption)
        if (books.isEmpty()) Text(empty, color = textMuted, fontSize = 13.sp)
        books.forEachIndexed { index, item ->
            if (index > 0) DividerLine()
            BookRow(model, item)
        }
        footer()
    }
}

@Composable
private fun BookRow(model: SwiftViewModel, item: JSONObject) {
    Row(
        Modifier.fillMaxWidth().clip(VisualDesign.controlShape).clickable { model.openBook(item.text("id")) }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.text("name"), color = textInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("共 ${item.number("total")} 词 · 已学 ${item.number("learned")}", color = textMuted, fontSize = 12.sp)
        }
        Glyph("chevron", Modifier.size(18.dp), textMuted)
    }
}

/**
 * One page of the open book's words with search and pronunciation; a private book also offers
 * adding, editing and deleting its words (dialogs edit-word and delete-word).
 */
@Composable
fun BookScreen(model: SwiftViewModel, play: (JSONObject, String) -> Unit) {
    val book = model.book
    val own = book.flag("private")
    val page = book.number("page", model.bookPage)
    val pages = book.number("pages", 1)
    Panel {
        Heading(book.text("name"), "共 ${book.number("total")} 词 · 已学 ${book.number("learned")}")
        Primary("学习本书", { model.startStudy("new", book.text("id")) }, enabled = !model.busy, testTag = "study-book")
        if (own) {
            // An empty dialogData has no id, which the edit-word sheet treats as a new word.
            Primary("新增单词", { model.dialogData = JSONObject(); model.dialog = "edit-word" }, secondary = true, icon = "plus", testTag = "add-word")
        }
    }
    Panel {
        var query by remember { mutableStateOf(model.bookQuery) }
        Field("搜索单词或释义", query, { query = it })
        Primary("搜索", { model.searchBook(query) }, enabled = !model.busy, outline = true, testTag = "search-book")
        if (book.text("query").isNotBlank()) Text("找到 ${book.number("matched")} 个词条", color = textMuted, fontSize = 12.sp)
    }
    Panel {
        val words = book.rows("words")
        if (words.isEmpty()) Text(if (book.text("query").isNotBlank()) "没有找到匹配的单词" else "这本词书还没有单词", color = textMuted, fontSize = 13.sp)
        words.forEachIndexed { index, word ->
            if (index > 0) DividerLine()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    listOf(word.text("word"), word.text("pos")).filter(String::isNotBlank).joinToString("  "),
                    color = textInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(meaning(word), color = textMuted, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank IPA field shows "—" between the slashes.
                    SmallButton("美 /${word.text("ipa_us").ifBlank { "—" }}/", { play(word, "us") }, icon = "learn_speaker")
                    SmallButton("英 /${word.text("ipa_uk").ifBlank { "—" }}/", { play(word, "uk") }, icon = "learn_speaker")
                }
                if (own) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SmallButton("编辑", { model.dialogData = word; model.dialog = "edit-word" }, enabled = !model.busy)
                        SmallButton("删除", { model.dialogData = word; model.dialog = "delete-word" }, enabled = !model.busy)
                    }
                }
            }
        }
        // The server clamps page to pages, so the buttons follow its page rather than bookPage.
        Pager(page, pages, !model.busy) { model.bookPage = it; model.reload() }
    }
}

/**
 * Weak words and mistakes, filtered by weakFilter and paged by weakPage, with the weak-word
 * round and the mistakes quiz.
 */
@Composable
fun WeakScreen(model: SwiftViewModel) {
    val filters = listOf("all", "weak", "mistakes")
    Tabs(listOf("全部", "生词", "错题"), filters.indexOf(model.weakFilter)) { model.weakFilter = filters[it]; model.weakPage = 1 }
    Panel {
        Heading(
            "生词本与错题本",
            "生词 ${model.weakWords.count { it.flag("weak") }} 个 · 错题 ${model.weakWords.count { it.number("mistakes") > 0 }} 个"
        )
        Primary("学习生词", { model.startStudy("weak", "") }, enabled = !model.busy, testTag = "study-weak")
        Primary("错题测验", { model.startQuiz("mistakes") }, enabled = !model.busy, secondary = true, testTag = "quiz-mistakes")
    }
    val words = model.weakFiltered
    // safePage clamps any page to the last one, so the largest page gives the page count.
    val pages = Rules.safePage(Int.MAX_VALUE, words.size)
    val page = Rules.safePage(model.weakPage, words.size)
    Panel {
        if (words.isEmpty()) Text("这里还没有单词", color = textMuted, fontSize = 13.sp)
        words.drop((page - 1) * Rules.PAGE_SIZE).take(Rules.PAGE_SIZE).forEachIndexed { index, word ->
            if (index > 0) DividerLine()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(word.text("word"), Modifier.weight(1f), color = textInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (word.number("mistakes") > 0) Text("错 ${word.number("mistakes")} 次", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                FoldText(meaning(word), 2, "weak:${word.text("id")}", 15.sp, FoldStyle.Weak)
                // Only words in the weak book can be removed; a mistake alone stays until it is
                // answered right in a mistakes quiz.
                if (word.flag("weak")) SmallButton("移出生词本", { model.weak(word, false) }, enabled = !model.busy)
            }
        }
        Pager(page, pages, true) { model.weakPage = it }
    }
}

/** Previous and next page around "page / pages"; each button is enabled only where that page exists. */
@Composable
private fun Pager(page: Int, pages: Int, enabled: Boolean, onPage: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        SmallButton("上一页", { onPage(page - 1) }, enabled = enabled && page > 1)
        Text("$page / $pages", Modifier.weight(1f), color = textMuted, fontSize = 13.sp)
        SmallButton("下一页", { onPage(page + 1) }, enabled = enabled && page < pages)
    }
}
