/*
 * Renders the help screen: a searchable FAQ read from the bundled help.json asset, a feedback form
 * bound to SwiftViewModel state, and the list of the user's past feedback. On each recomposition,
 * every FAQ item is copied and its {{placeholders}} are filled from the dashboard's business
 * object. The items are then filtered by the trimmed search text if there is any, and by the
 * selected category otherwise. Search text and active category are local Compose state, while the
 * feedback type, content, busy flag, messages and submission belong to the view model. Two buttons
 * share focusFeedback, which scrolls the form into view and then focuses its text field.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.strings
import com.qualevio.android.data.text

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Emits its rows, panels and footer text directly, with no wrapping container, so the caller's
 * layout decides how they stack and scroll.
 */
@Composable
fun HelpScreen(vm: SwiftViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The key is a constant, so the asset is read and parsed once while this composable stays in
    // the composition, not on every recomposition.
    val helpJson = remember("help.json") {
        val text = context.assets.open("help.json").bufferedReader().use { it.readText() }
        JSONObject(text)
    }
    val searchFocusRequester = remember { FocusRequester() }
    val feedbackFocusRequester = remember { FocusRequester() }
    val faqRequester = remember { BringIntoViewRequester() }
    val feedbackRequester = remember { BringIntoViewRequester() }
    var searchQuery by remember { mutableStateOf("") }
    // Starts on the popular list. The string "all" only takes effect if a category from help.json
    // has that id, because no button here sets it.
    var activeCategory by remember { mutableStateOf("popular") }
    val query = searchQuery.trim()

    val helpCategories = helpJson.rows("helpCategories")
    val business = vm.dashboard.objectAt("business")
    // Fill the {{placeholders}} in each answer with the current business limits.
    val renderedItems = helpJson.rows("helpItems").map { item ->
        val rendered = JSONObject(item.toString())
        var answer = rendered.text("a")
        // roundSize is always 20; the other two values come from the dashboard's business object,
        // with 20 and 3 passed to number alongside their keys. For example, an answer "每天
        // {{freeDailyNew}} 个" with freeDailyNew 15 becomes "每天 15 个".
        mapOf(
            "freeDailyNew" to business.number("freeDailyNew", 20),
            "freeMonthlyGeneration" to business.number("freeMonthlyGeneration", 3),
            "roundSize" to 20,
        ).forEach { (key, numberValue) ->
            answer = answer.replace("{{$key}}", numberValue.toString())
        }
        rendered.put("a", answer)
        rendered
    }
    val popularIds = helpJson.strings("popularHelpIds")
    // A non-empty search overrides the category. Because the query is trimmed, text made only of
    // spaces counts as no search.
    val filteredItems = when {
        // Matches case-insensitively across the question, the answer after placeholder filling,
        // and the label, so a number that appears only in a filled answer can still be found.
        query.isNotEmpty() -> renderedItems.filter { item ->
            val text = "${item.text("q")} ${item.text("a")} ${item.text("label")}"
            text.contains(query, ignoreCase = true)
        }
        // Keeps the order of popularHelpIds and drops ids with no matching item. An id listed
        // twice shows its item twice.
        activeCategory == "popular" -> popularIds.mapNotNull { id -> renderedItems.firstOrNull { it.text("id") == id } }
        else -> renderedItems.filter { item -> activeCategory == "all" || item.text("category") == activeCategory }
    }

    // bringIntoView suspends, so both steps run in a coroutine. Focus is requested only after the
    // scroll, so the form is on screen when the keyboard opens.
    fun focusFeedback() {
        scope.launch {
            feedbackRequester.bringIntoView()
            feedbackFocusRequester.requestFocus()
        }
    }

    val searchLabel = if (query.isNotEmpty()) {
        "搜索结果"
    } else if (activeCategory != "all") {
        // Also covers "popular": unless a category has that id, the lookup fails and the heading
        // falls back to "常见问题".
        helpCategories.firstOrNull { it.text("id") == activeCategory }?.text("name") ?: "常见问题"
    } else {
        "全部问题"
    }
    // Room left for the content once a "【type】" prefix is added for non-default types.
    val maxTypeLength = 3_000 - if (vm.feedbackType == "使用问题") 0 else "【${vm.feedbackType}】\n".length

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "使用有疑问？在这里找答案或提交反馈。",
            modifier = Modifier.weight(1f),
            color = textMuted,
            fontSize = 14.sp,
            lineHeight = 24.sp,
        )
        TextButton(onClick = ::focusFeedback) { Text("有问题") }
    }

    Panel(padding = 16.dp) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester),
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
            placeholder = { Text("搜索问题或关键词", fontSize = 16.sp) },
            leadingIcon = { GlyphText("⌕", Modifier.size(24.dp), color = SwiftColors.textSecondary, fontSize = 17.sp) },
            singleLine = true,
            shape = RoundedCornerShape(SwiftRadius.card),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
    }

    Panel(modifier = Modifier.bringIntoViewRequester(faqRequester).testTag("help-faq"), padding = 16.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both kinds of chip clear the search, because otherwise the non-empty query would
            // keep overriding the category just picked. A chip shows as selected only while the
            // search is empty.
            HelpCategoryButton(
                text = "热门问题",
                selected = activeCategory == "popular" && query.isEmpty(),
                onClick = {
                    activeCategory = "popular"
                    searchQuery = ""
                },
            )
            helpCategories.forEach { category ->
                val id = category.text("id")
                HelpCategoryButton(
                    text = category.text("name"),
                    selected = activeCategory == id && query.isEmpty(),
                    onClick = {
                        activeCategory = id
                        searchQuery = ""
                    },
                )
            }
        }
        Text(searchLabel, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        // An empty result, from search or from a category with no items, shows a prompt that leads
        // into the feedback form.
        if (filteredItems.isNotEmpty()) {
            filteredItems.forEach { item ->
                HelpFaqItem(item = item)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("没有找到相关问题", color = SwiftColors.textMuted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
                TextButton(onClick = ::focusFeedback) { Text("提交其他问题") }
            }
        }
    }

    Panel(
        modifier = Modifier.bringIntoViewRequester(feedbackRequester).testTag("help-feedback-form"),
        padding = 18.dp,
    ) {
        Text("提交反馈", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        Text("我们会尽快处理，并优先帮你解决实际使用问题。", color = SwiftColors.textMuted, fontSize = 14.sp, lineHeight = 24.sp)
        // The chip labels are the feedback type strings themselves, and picking one updates
        // vm.feedbackType, which also changes maxTypeLength above.
        FilterChipRow(values = vm.feedbackTypes, selected = vm.feedbackType, onSelected = { selectedType -> vm.feedbackType = selectedType }) { type -> type }
        OutlinedTextField(
            value = vm.feedbackContent,
            onValueChange = {
                vm.feedbackContent = it.take(3_000)
                vm.resetFeedbackSubmitState()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(feedbackFocusRequester),
            enabled = !vm.helpBusy,
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
            placeholder = { Text("请描述你的问题、使用场景或改进建议", fontSize = 16.sp) },
            minLines = 4,
            maxLines = 6,
            shape = RoundedCornerShape(SwiftRadius.control),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            keyboardActions = KeyboardActions(
                onDone = { keyboard?.hide() },
            ),
        )
        // Shows the current length against maxTypeLength, which is smaller than 3,000 when the
        // chosen type adds a prefix.
        Text(
            "${vm.feedbackContent.length} / $maxTypeLength",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            color = SwiftColors.textMuted,
            fontSize = 12.sp,
        )
        // The success and error messages are checked separately, so both show if both are
        // non-empty.
        if (vm.feedbackSubmitMessage.isNotEmpty()) {
            Text(vm.feedbackSubmitMessage, color = SwiftColors.success, fontSize = 14.sp, lineHeight = 24.sp)
        }
        if (vm.helpErrorMessage.isNotEmpty()) {
            Text(vm.helpErrorMessage, color = SwiftColors.danger, fontSize = 14.sp, lineHeight = 24.sp)
        }
        // Clears focus and hides the keyboard before submitting, so the field is no longer being
        // edited when the view model starts the request.
        Button(
            onClick = {
                focusManager.clearFocus()
                keyboard?.hide()
                vm.submitFeedback()
            },
            modifier = Modifier.fillMaxWidth().height(56.dp).testTag("help-submit-feedback"),
            enabled = vm.canSubmitFeedback,
            shape = RoundedCornerShape(SwiftRadius.control),
            colors = ButtonDefaults.buttonColors(containerColor = SwiftColors.brand),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The label tracks vm.helpBusy, switching to "提交中" while the submission runs.
            Text(if (vm.helpBusy) "提交中" else "提交反馈", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        }
    }

    Panel(padding = 18.dp) {
        Text("工单记录", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        // An empty list shows a placeholder line; otherwise each row is passed to FeedbackInbox
        // together with the view model.
        if (vm.feedbacks.isEmpty()) {
            Text("暂无反馈记录。", color = SwiftColors.textMuted, fontSize = 14.sp, lineHeight = 24.sp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                vm.feedbacks.forEach { feedback ->
                    FeedbackInbox(row = feedback, vm = vm)
                }
            }
        }
    }

    Text(
        "问题与回复仅在你的账号内展示",
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        color = textMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
