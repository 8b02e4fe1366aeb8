/*
 * Renders small help icons in Compose by reading SVG-like shape records from a bundled JSON asset
 * and replaying them on a Canvas. HelpGlyph loads the asset, picks the named icon's shape list and
 * draws each entry as a stroked path, circle or rounded rectangle, with floatAttr turning
 * attribute text into numbers.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.strings
import com.qualevio.android.data.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Draws a help icon from the shapes listed in help-icons.json; falls back to the "help" icon.
@Composable
private fun HelpGlyph(name: String, modifier: Modifier = Modifier, color: Color = textMuted) {
    val context = LocalContext.current
    // Keyed on context, so the asset is read and parsed once rather than on every recomposition.
    val root = remember(context) {
        context.assets.open("help-icons.json").bufferedReader().use { JSONObject(it.readText()) }
    }
    // If the "help" list is also empty, the canvas stays blank.
    val nodes = rows(root, name).ifEmpty { rows(root, "help") }
    Canvas(modifier.size(20.dp)) {
        // Icon shapes are defined on a 24x24 grid.
        val scaleX = size.width / 24f
        // Example: 20.dp at density 2 is 40px, so each axis scales by 40/24 ≈ 1.67.
        val scaleY = size.height / 24f
        // Scaling about the origin keeps shape coordinates in grid units, so the 1.65 stroke width
        // scales with the icon too.
        scale(scaleX, scaleY, Offset.Zero) {
            val stroke = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            nodes.forEach { node ->
                val attrs = node.objectAt("attrs")
                // Tags other than path, circle and rect are skipped without error.
                when (node.text("tag")) {
                    "path" -> drawPath(
                        PathParser.createPathFromPathData(attrs.text("d")).asComposePath(),
                        color,
                        style = stroke
                    )
                    "circle" -> drawCircle(
                        color,
                        radius = attrs.floatAttr("r"),
                        center = Offset(attrs.floatAttr("cx"), attrs.floatAttr("cy")),
                        style = stroke
                    )
                    "rect" -> drawRoundRect(
                        color = color,
                        topLeft = Offset(attrs.floatAttr("x"), attrs.floatAttr("y")),
                        size = Size(attrs.floatAttr("width"), attrs.floatAttr("height")),
                        cornerRadius = CornerRadius(attrs.floatAttr("rx")),
                        style = stroke
                    )
                }
            }
        }
    }
}

/**
 * Text that does not parse as a float yields 0f, so a rect with no usable rx gets square corners.
 */
private fun JSONObject.floatAttr(name: String): Float = text(name).toFloatOrNull() ?: 0f

/*
 * Builds a help-section header: a fixed-size tinted tile holding a glyph, set beside a stacked
 * title and caption, using the shared Teal, TextInk and TextMuted colors.
 */
// Title row that pairs a glyph with a heading and a muted caption.
@Composable
private fun HelpTitle(icon: String, title: String, caption: String) {
    // Vertical centering lines up the 44dp tile with the text column, whose height depends on the
    // caption length.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The tile background is Teal at 12% alpha, a faint tint of the glyph's own color, and the
        // fixed size keeps every header's tile uniform.
        Box(Modifier.size(44.dp).background(Teal.copy(alpha = 0.12f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            HelpGlyph(icon, color = Teal)
        }
        // The tight 3dp gap keeps the title and caption reading as one block.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = TextInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The smaller muted caption lets the title read first.
            Text(caption, color = TextMuted, fontSize = 13.sp)
        }
    }
}

/*
 * Two private Compose pieces for a help screen: a selectable tab-role choice whose background,
 * optional border and label style all follow its selected flag, and a text that highlights each
 * case-insensitive match of a query. The highlighted text rebuilds its styled string only when the
 * text, query or theme colors change.
 */
@Composable private fun HelpChoice(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, bordered: Boolean = false) {
    val shape = VisualDesign.controlShape
    // The indication is null, so a press shows no ripple and only the background shows selection.
    // The border is drawn only when bordered is true. The minimum height keeps the tap target at
    // 40dp or taller.
    Box(modifier.background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent, shape).then(if (bordered) Modifier.border(1.dp, if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.4f) else border, shape) else Modifier).selectable(selected, remember { MutableInteractionSource() }, null, role = Role.Tab, onClick = onClick).heightIn(40.dp).padding(horizontal = 10.dp, vertical = 8.dp), Alignment.Center) {
        Text(label, color = if (selected) MaterialTheme.colorScheme.primary else textMuted, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable private fun HelpHighlighted(text: String, query: String, color: Color = textMuted, bold: Boolean = false) {
    val primary = MaterialTheme.colorScheme.primary
    val highlight = MaterialTheme.colorScheme.secondaryContainer
    // Marks every case-insensitive occurrence of the query within the text.
    val annotated = remember(text, query, primary, highlight) {
        buildAnnotatedString {
            var cursor = 0
            // An empty query would match at the cursor without moving it and loop forever, so this
            // check makes an empty query render the plain text.
            while (query.isNotEmpty()) {
                val match = text.indexOf(query, cursor, ignoreCase = true)
                if (match < 0) break
                append(text.substring(cursor, match))
                withStyle(SpanStyle(color = primary, background = highlight)) { append(text.substring(match, match + query.length)) }
                // Jumping past the match keeps matches from overlapping: for "aaa" with query
                // "aa", only the first two letters are marked.
                cursor = match + query.length
            }
            // This appends the tail after the last match, or the whole text when nothing matched.
            append(text.substring(cursor))
        }
    }
    // The given color applies only to unmatched parts, because the match spans set their own
    // color.
    Text(annotated, color = color, fontSize = 16.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 28.sp)
}

/*
 * Renders the help screen: a searchable FAQ read from the bundled help.json asset, a feedback form
 * bound to SwiftViewModel state, and the list of the user's past feedback. On each recomposition,
 * every FAQ item is copied and its {{placeholders}} are filled from the dashboard's business
 * object. The items are then filtered by the trimmed search text if there is any, and by the
 * selected category otherwise. Search text and active category are local Compose state, while the
 * feedback type, content, busy flag, messages and submission belong to the view model. Two buttons
 * share focusFeedback, which scrolls the form into view and then focuses its text field.
 */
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
    // The panels below change the search text and the category through these states.
    val searchState = remember { mutableStateOf("") }
    val searchQuery by searchState
    // Starts on the popular list; "查看全部" sets "all".
    val categoryState = remember { mutableStateOf("popular") }
    val activeCategory by categoryState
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
    val feedbackLimit = 3_000 - if (vm.feedbackType == "使用问题") 0 else "【${vm.feedbackType}】\n".length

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
        TextButton(onClick = ::focusFeedback) {
            /**
             * The icon tone reads the theme's primary colour, so it follows theme switches.
             */
            HelpGlyph(name = "message", modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "提交反馈", fontSize = 13.sp)
        }
    }

    Panel(padding = 16.dp) {
        HelpScreenPanel(searchFocusRequester, searchState)
    }

    Panel(modifier = Modifier.bringIntoViewRequester(faqRequester).testTag("help-faq"), padding = 16.dp) {
        // An empty result, from search or from a category with no items, shows a prompt that leads
        // into the feedback form.
        HelpResultsPanel(
            filteredItems,
            query,
            helpCategories,
            scope,
            faqRequester,
            categoryState,
            searchState,
            searchLabel,
            renderedItems,
            vm,
            feedbackRequester,
            feedbackFocusRequester,
        )
    }

    Panel(
        modifier = Modifier.bringIntoViewRequester(feedbackRequester).testTag("help-feedback-form"),
        padding = 18.dp,
    ) {
        // The chip labels are the feedback type strings themselves, and picking one updates
        // vm.feedbackType, which also changes feedbackLimit above.
        // Shows the current length against feedbackLimit, which is smaller than 3,000 when the
        // chosen type adds a prefix.
        // Clears focus and hides the keyboard before submitting, so the field is no longer being
        // edited when the view model starts the request.
        HelpPanelContent(vm, feedbackFocusRequester, feedbackLimit, focusManager, keyboard)
    }

    Panel(padding = 18.dp) {
        FeedbackPanel(vm)
    }

    Text(
        "问题与回复仅在你的账号内展示",
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        color = textMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/*
 * Shows a search field and category chips that share one caller-owned MutableState for the help
 * query. The field writes every edit into that state, and the placeholder, the clear action and
 * the chips all read or change the same value. The FocusRequester is attached to the field and
 * passed to clearSearch and searchFor so both can act on the field's focus.
 */
// Body of the help screen's panel: a title, a search field
// with a clear action, and a wrapped list of suggested categories.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.HelpScreenPanel(
    searchFocus: FocusRequester,
    query: MutableState<String>,
) {
    // Header
    HelpTitle("help", "使用帮助", "搜索或选择分类，快速找到答案。")
    // Reading query.value here subscribes this composable to the state, so every edit recomposes
    // the field with the new text.
    val helpQuery = query.value
    // BasicTextField draws only the raw text, so decorationBox supplies the glyph, the placeholder
    // and the clear action around it.
    BasicTextField(
        value = helpQuery,
        onValueChange = { query.value = it },
        singleLine = true,
        textStyle = TextStyle(color = TextInk, fontSize = 16.sp, lineHeight = 24.sp),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(searchFocus)
            .testTag("搜索帮助")
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(9.dp))
            .border(1.dp, Border, RoundedCornerShape(9.dp)),
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HelpGlyph("search", Modifier.size(18.dp))
                // weight(1f) gives the text area all the width left after the glyph and the
                // optional clear action, which keeps the action at the end of the row.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only while the query is empty; it shares the Box with
                    // the field, so the two overlap at TopStart.
                    if (query.value.isEmpty()) {
                        // One line with an ellipsis stops the hint from wrapping and growing the
                        // 48dp row on narrow screens.
                        Text("搜索问题，如：学习额度、找回密码", color = TextMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // field() places the editable text and must be called once. It comes after the
                    // placeholder, so it is drawn on top.
                    field()
                }
                // The clear action appears only when there is text to clear.
                if (query.value.isNotEmpty()) {
                    IconAction(
                        icon = "learn_close",
                        contentDescription = "清空搜索",
                        onClick = { clearSearch(searchFocus, query) },
                    )
                }
            }
        },
    )
    // FlowRow moves chips to the next line when the width runs out, and the leading label wraps
    // with them.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text("大家在问", color = TextMuted, fontSize = 13.sp)
        // Each pair is (shown label, term passed on). For example, tapping "学习额度" sends "每日计划"
        // to searchFor, not the label.
        listOf(
            "随身听" to "随身听",
            "学习额度" to "每日计划",
            "文件生成" to "生成次数",
            "找回密码" to "忘记密码",
        ).forEach { (label, term) ->
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(5.dp))
                    .clickable { searchFor(term, searchFocus, query) }
                    .heightIn(min = 36.dp)
                    .padding(horizontal = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The click handler sits on the surrounding Box, so the padded 36dp minimum area
                // responds to taps, not only the text.
                Text(label, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
        }
    }
}

/*
 * Draws the feedback form and binds every control straight to the view model's feedbackType,
 * feedbackDraft and busy fields, so the form holds no state of its own. While busy is true the
 * type choices ignore taps, the text field is disabled and the submit button is off. Submitting
 * clears focus, hides the keyboard and then passes the current type and draft to sendFeedback.
 */
// Feedback form inside the help screen's panel: type choices, description field, hints and submit button.
@Composable
private fun ColumnScope.HelpPanelContent(
    model: SwiftViewModel,
    requester: FocusRequester,
    feedbackLimit: Int,
    manager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    HelpTitle("message", "问题反馈", "告诉我们遇到的问题。")
    Text("问题类型", color = textInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Row(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A choice shows as selected only when feedbackType equals its label exactly, and each
        // test tag is built from that label.
        listOf("使用问题", "内容纠错", "功能建议").forEach { item ->
            HelpChoice(item, model.feedbackType == item, { if (!model.busy) model.feedbackType = item }, Modifier.weight(1f).testTag("feedback-type-$item"), true)
        }
    }
    Text("问题描述", color = textInk, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    BasicTextField(
        value = model.feedbackDraft,
        onValueChange = {
            model.feedbackDraft = it.take(feedbackLimit)
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 165.dp)
            .focusRequester(requester)
            .testTag("问题描述")
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(10.dp))
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .padding(12.dp),
        enabled = !model.busy,
        textStyle = TextStyle(color = textInk, fontSize = 16.sp, lineHeight = 28.sp),
        decorationBox = { inner ->
            Box {
                // The hint is drawn only while the draft is empty, and it sits in the same Box
                // behind the inner text field, which is drawn after it.
                if (model.feedbackDraft.isEmpty()) {
                    Text("写下操作步骤和遇到的问题。\n\n内容纠错请注明词书和单词。", color = textMuted, fontSize = 14.sp, lineHeight = 26.sp)
                }
                inner()
            }
        },
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("请尽量描述清楚", modifier = Modifier.weight(1f), color = textMuted, fontSize = 12.sp)
        // Length counts UTF-16 characters, and the counter turns to the error colour only when the
        // draft is over the limit.
        Text("${model.feedbackDraft.length} / $feedbackLimit", color = if (model.feedbackDraft.length > feedbackLimit) MaterialTheme.colorScheme.error else textMuted, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        HelpGlyph("mark", Modifier.size(14.dp))
        Text("请勿填写密码、验证码或找回链接。", color = textMuted, fontSize = 12.sp, lineHeight = 20.sp)
    }
    // The label shows progress while busy, and the click handler dismisses focus and the keyboard
    // before sending.
    Primary(
        if (model.busy) "提交中…" else "提交反馈",
        { manager.clearFocus(); keyboard?.hide(); model.sendFeedback(model.feedbackType, model.feedbackDraft) },
        enabled = !model.busy && model.feedbackDraft.isNotBlank() && model.feedbackDraft.length <= feedbackLimit,
        icon = "arrow",
    )
    // align works here because the function runs with ColumnScope as its receiver.
    Text("回复会显示在下方“我的反馈”中。", modifier = Modifier.align(Alignment.CenterHorizontally), color = textMuted, fontSize = 12.sp)
}

/*
 * Renders the help panel's content: a row of topic chips, a header with the result count, an
 * expandable list of questions, an empty state, a two-column topic grid and a footer feedback
 * prompt. Every topic change goes through the `choose` overloads, which write into
 * `categoryFilter`. The panel then recomposes from `currentFilter(categoryFilter)` and
 * `helpQuery`, which decide which chip is selected and which sections appear. Expansion state
 * lives inside each question row and is keyed so that it resets when the filter or the query
 * changes. Feedback buttons and answer links go through `focusFeedback` or `navigate`, using the
 * shared scope, bring-into-view requester and focus requester.
 */
/**
 * Writes an empty string into the filter state through `setFilter`, then moves focus to the given
 * requester; the state is updated before focus is requested.
 */
private fun clearSearch(
    focusRequester: FocusRequester,
    state: MutableState<String>,
) {
    setFilter(state, "")
    focusRequester.requestFocus()
}

/**
 * Three-argument form: stores `value` as the new filter through `setFilter`, then requests focus
 * on `focusRequester`, in that order.
 */
private fun searchFor(
    value: String,
    focusRequester: FocusRequester,
    state: MutableState<String>,
) {
    setFilter(state, value)
    focusRequester.requestFocus()
}

private fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun currentFilter(state: MutableState<String>): String = state.value

// Both kinds of chip clear the search, because otherwise the non-empty query would
// keep overriding the category just picked. A chip shows as selected only while the
// search is empty.
// `reveal` also scrolls the results into view.
private fun choose(
    scope: CoroutineScope,
    categoryFilter: MutableState<String>,
    searchState: MutableState<String>,
    resultsRequester: BringIntoViewRequester,
    value: String,
    reveal: Boolean = false,
) {
    setFilter(categoryFilter, value)
    setFilter(searchState, "")
    if (reveal) scope.launch { resultsRequester.bringIntoView() }
}

private fun focusFeedback(scope: CoroutineScope, feedbackRequester: BringIntoViewRequester, feedbackFocus: FocusRequester) {
    scope.launch {
        feedbackRequester.bringIntoView()
        feedbackFocus.requestFocus()
    }
}

/**
 * "反馈" leads to the feedback form; any other link is a page title of `names` and opens that page.
 */
private fun navigate(model: SwiftViewModel, scope: CoroutineScope, feedbackRequester: BringIntoViewRequester, feedbackFocus: FocusRequester, link: String) {
    if (link == "反馈") focusFeedback(scope, feedbackRequester, feedbackFocus)
    else names.entries.firstOrNull { it.value == link }?.let { model.open(it.key) }
}

// Body of the help panel: topic chooser, result header, question list,
// empty state, topic grid and the feedback prompt.
@Composable
internal fun ColumnScope.HelpResultsPanel(
    results: List<JSONObject>,
    helpQuery: String,
    topics: List<JSONObject>,
    scope: CoroutineScope,
    resultsRequester: BringIntoViewRequester,
    categoryFilter: MutableState<String>,
    searchState: MutableState<String>,
    resultsTitle: String,
    questions: List<JSONObject>,
    model: SwiftViewModel,
    feedbackRequester: BringIntoViewRequester,
    feedbackFocus: FocusRequester,
) {
    // Chip row. The fixed "popular" entry is prepended to the topic ids, so there is always at
    // least one chip even when `topics` is empty. A chip counts as selected only while `helpQuery`
    // is empty, so no chip is highlighted during a search. A click passes the chip's id to the
    // five-argument `choose`, along with `searchState` and `resultsRequester`.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = {
            (listOf("popular" to "常见问题") + topics.map { text(it, "id") to text(it, "name") })
                .forEach { (id, label) ->
                    HelpChoice(
                        label,
                        helpQuery.isEmpty() && currentFilter(categoryFilter) == id,
                        { choose(scope, categoryFilter, searchState, resultsRequester, id) },
                    )
                }
        },
    )

    DividerLine()

    // Header row. The count text has weight 1f, which pushes the optional button to the far end.
    // The count uses `results.size`, while the button label uses `questions.size`. For example,
    // under a topic with 5 of 40 questions the header shows 5 and the button offers all 40.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(16.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(3.dp)),
            )
            Text(
                text = resultsTitle,
                color = textInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("help-results-title"),
            )
            Text(
                text = "${results.size}个问题",
                color = textMuted,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            if (helpQuery.isEmpty() && currentFilter(categoryFilter) != "all") {
                // Shown only when there is no query and the filter is not already "all"; a click
                // selects "all" through the same `choose` path as the chips.
                TextButton(
                    onClick = {
                        choose(scope, categoryFilter, searchState, resultsRequester, "all")
                    },
                    contentPadding = PaddingValues(0.dp),
                    content = {
                        GlyphLabel("查看全部${questions.size}个问题", "arrow", 12.sp)
                    },
                )
            }
        },
    )

    Column {
        // `index` is used only to decide where dividers go; each question's identity comes from
        // the key below.
        results.forEachIndexed { index, question ->
            key(currentFilter(categoryFilter), helpQuery, text(question, "id")) {
                // The key combines the current filter, the query and the question id, so this
                // remembered flag is created fresh when any of them changes. For example, a
                // question expanded under one topic starts collapsed after switching topics or
                // typing, and expansion follows the question id rather than its position.
                val expanded = remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("help-question-${text(question, "id")}")
                        .semantics {
                            // Exposes the expanded or collapsed state to accessibility services,
                            // since the only visual cue is the colour and the chevron rotation.
                            stateDescription = if (expanded.value) "已展开" else "已收起"
                        }
                        .clickable { expanded.value = !expanded.value }
                        .heightIn(min = 62.dp)
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    content = {
                        Column(
                            modifier = Modifier.weight(1f),
                            content = {
                                if (helpQuery.isNotEmpty()) {
                                    // The category label is shown only while searching, when
                                    // results can mix questions from different topics.
                                    Text(text = text(question, "label"), color = textMuted, fontSize = 12.sp)
                                }
                                HelpHighlighted(
                                    text(question, "q"),
                                    helpQuery,
                                    if (expanded.value) MaterialTheme.colorScheme.primary else textInk,
                                    true,
                                )
                            },
                        )
                        HelpGlyph(
                            "chevron",
                            Modifier.size(14.dp).rotate(if (expanded.value) 90f else 0f),
                            if (expanded.value) MaterialTheme.colorScheme.primary else textMuted,
                        )
                    },
                )
                // The answer sits below the tappable row and is composed only while expanded, so a
                // collapsed question builds no answer content.
                if (expanded.value) {
                    Column(
                        modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = {
                            HelpHighlighted(text(question, "a"), helpQuery)
                            if (text(question, "link").isNotEmpty()) {
                                // Appears only when the question has a non-empty "link". The label
                                // has a special wording when the link equals the feedback keyword
                                // and otherwise names the link target. The raw link text is passed
                                // to `navigate`.
                                TextButton(
                                    onClick = {
                                        navigate(model, scope, feedbackRequester, feedbackFocus, text(question, "link"))
                                    },
                                    contentPadding = PaddingValues(0.dp),
                                    content = {
                                        GlyphLabel(
                                            if (text(question, "link") == "反馈") "提交相关反馈" else "前往${text(question, "link")}",
                                            "arrow",
                                            14.sp,
                                        )
                                    },
                                )
                            }
                        },
                    )
                }
                // Dividers go only between items: the last item gets none, and an empty list
                // (`lastIndex` -1) draws none at all.
                if (index < results.lastIndex) {
                    DividerLine()
                }
            }
        }
    }

    // Empty state for zero results. The header above still renders and shows a count of 0. Its
    // button goes through `focusFeedback` with the same requesters as the footer.
    if (results.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                HelpGlyph("search", Modifier.size(28.dp), MaterialTheme.colorScheme.primary)
                Text(
                    text = "暂未找到相关帮助",
                    color = textInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "换个关键词试试，或提交反馈。",
                    color = textMuted,
                    fontSize = 14.sp,
                )
                TextButton(
                    onClick = { focusFeedback(scope, feedbackRequester, feedbackFocus) },
                    /**
                     * Differs from the variant below only in font size (14.sp versus 13.sp), so keep the label
                     * text matched.
                     */
                    content = {
                        GlyphLabel(text = "提交反馈", kind = "arrow", fontSize = 14.sp)
                    },
                )
            },
        )
    }

    // The topic grid shows only on the default "popular" view with no query, so it is hidden both
    // during search and while a specific topic is chosen.
    if (helpQuery.isEmpty() && currentFilter(categoryFilter) == "popular") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = {
                Text(
                    text = "按主题找答案",
                    color = textInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "按分类查找",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            },
        )
        // Lays topics out two per row. For example, 5 topics give rows of 2, 2 and 1.
        topics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each card's question count is taken from all `questions` whose "category" equals
                // the topic id, not from `results`. It is recounted on every composition, so the
                // work grows with topics times questions.
                row.forEach { topic ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .testTag("help-topic-${text(topic, "id")}")
                            .border(1.dp, border, RoundedCornerShape(9.dp))
                            .clickable {
                                // Uses the six-argument `choose` with an extra `true` that chip
                                // and "all" clicks do not pass.
                                choose(scope, categoryFilter, searchState, resultsRequester, text(topic, "id"), true)
                            }
                            .heightIn(min = 68.dp)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = {
                            HelpGlyph(
                                text(topic, "icon"),
                                Modifier.size(17.dp),
                                MaterialTheme.colorScheme.primary,
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                content = {
                                    Text(
                                        text = text(topic, "name"),
                                        color = textInk,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        text = "${questions.count { text(it, "category") == text(topic, "id") }}个问题",
                                        color = textMuted,
                                        fontSize = 11.sp,
                                    )
                                },
                            )
                            HelpGlyph("chevron", Modifier.size(12.dp))
                        },
                    )
                }
                // A lone card in an odd last row would otherwise stretch to full width; the
                // weighted spacer keeps it at half width, matching the cards above.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }

    // The footer divider and feedback prompt are always drawn, even under the empty state, which
    // has its own feedback button.
    DividerLine()

    // Footer prompt. Its button calls `focusFeedback` exactly like the empty-state button, so both
    // lead to the same feedback target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = {
            HelpGlyph("message", Modifier.size(15.dp))
            Text(
                text = "没找到答案？",
                color = textMuted,
                fontSize = 13.sp,
            )
            TextButton(
                onClick = { focusFeedback(scope, feedbackRequester, feedbackFocus) },
                contentPadding = PaddingValues(0.dp),
                content = {
                    GlyphLabel(text = "提交反馈", kind = "arrow", fontSize = 13.sp)
                },
            )
        },
    )
}

/*
 * Renders the help screen's feedback panel from the view model's feedback list, reading each
 * entry's fields through text(item, key). A header shows how many entries there are, and an empty
 * list shows a placeholder instead. Every entry becomes a tappable row whose status badge,
 * one-line summary and category all come from its message and reply fields. Tapping a row toggles
 * a per-entry expansion flag that reveals the full message body and the reply block beneath it.
 */
// Feedback panel of the help screen: lists the user's submitted feedback; each entry
// expands to show the full message and the reply.
@Composable
private fun ColumnScope.FeedbackPanel(model: SwiftViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("我的反馈", Modifier.weight(1f), color = textInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("${model.feedback.size}条", color = textMuted, fontSize = 12.sp)
    }
    // Only the placeholder is added when the list is empty; the forEach below then emits nothing,
    // so the header and placeholder are all that show.
    if (model.feedback.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("还没有反馈", color = textMuted, fontSize = 14.sp)
            Text("提交的问题和回复会显示在这里。", color = textMuted, fontSize = 12.sp)
        }
    }
    model.feedback.forEach { item ->
        key(text(item, "id")) {
            // This flag is remembered inside key(id), so it stays with the same feedback id when
            // items are added, removed or reordered, and each row keeps its own state.
            var isExpanded by remember { mutableStateOf(false) }
            // The message may start with a bracketed category tag, e.g. 【使用问题】
            val prefix = Regex("^【(使用问题|内容纠错|功能建议)】\\n?").find(text(item, "message"))
            // The tag is optional: with no match the category falls back to 使用问题, so untagged
            // messages still get a label.
            val kind = prefix?.groupValues?.get(1) ?: "使用问题"
            val message = text(item, "message")
            // Only the matched text is stripped, including the optional newline, so "【功能建议】\nAdd
            // X" yields the body "Add X"; with no match the message is kept whole.
            val body = message.removePrefix(prefix?.value ?: "")
            // Runs of whitespace, newlines included, collapse into single spaces so the summary
            // fits on one line.
            val summary = body.replace(Regex("\\s+"), " ").trim()
            // A reply that is empty or only whitespace counts as not replied, which selects the
            // pending badge colours and the placeholder reply text.
            val replied = text(item, "reply").isNotBlank()

            // The divider is drawn before each entry, which separates every row from the header or
            // from the previous row.
            DividerLine()
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("feedback-${text(item, "id")}")
                    .clickable { isExpanded = !isExpanded }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (replied) "已回复" else "待回复",
                            Modifier
                                .background(Color(if (replied) 0xFFEDF7F1 else 0xFFFFF7E8), RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                            color = Color(if (replied) 0xFF28704F else 0xFF8D641C),
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.weight(1f))
                        Text(date(text(item, "created_at")), color = textMuted, fontSize = 11.sp)
                    }
                    // The summary keeps 32 characters and gains an ellipsis only when it is
                    // longer: a 40-character summary shows its first 32 plus …, while a
                    // 32-character one shows unchanged.
                    Text(summary.take(32) + if (summary.length > 32) "…" else "", color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(kind, color = textMuted, fontSize = 12.sp)
                }
                // The chevron rotates 90 degrees while the row is expanded, which points it down.
                HelpGlyph("chevron", Modifier.size(15.dp).rotate(if (isExpanded) 90f else 0f))
            }
            if (isExpanded) {
                Text(body, color = textMuted, fontSize = 15.sp, lineHeight = 27.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The accent bar has a 48 dp minimum height, so it stays visible beside a
                    // short reply.
                    Box(Modifier.width(2.dp).heightIn(min = 48.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)))
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(if (replied) "运营回复" else "等待回复", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                        Text(if (replied) text(item, "reply") else "回复后会显示在这里。", color = textMuted, fontSize = 15.sp, lineHeight = 27.sp)
                    }
                }
            }
        }
    }
}
