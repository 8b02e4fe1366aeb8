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
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Writes an empty string into the filter state through `setFilter`, then moves focus to the given
 * requester; the state is updated before focus is requested.
 */
private fun resetFilterAndFocus(
    state: MutableState<String>,
    focusRequester: FocusRequester,
) {
    setFilter(state, "")
    focusRequester.requestFocus()
}

/**
 * Three-argument form: stores `value` as the new filter through `setFilter`, then requests focus
 * on `focusRequester`, in that order.
 */
private fun choose(
    state: MutableState<String>,
    value: String,
    focusRequester: FocusRequester,
) {
    setFilter(state, value)
    focusRequester.requestFocus()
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
    choiceState: MutableState<String>,
    resultsTitle: String,
    questions: List<JSONObject>,
    model: SwiftViewModel,
    feedbackRequester: BringIntoViewRequester,
    feedbackFocus: FocusRequester,
) {
    // Chip row. The fixed "popular" entry is prepended to the topic ids, so there is always at
    // least one chip even when `topics` is empty. A chip counts as selected only while `helpQuery`
    // is empty, so no chip is highlighted during a search. A click passes the chip's id to the
    // five-argument `choose`, along with `choiceState` and `resultsRequester`.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = {
            (listOf("popular" to "常见问题") + topics.map { text(it, "id") to text(it, "name") })
                .forEach { (id, label) ->
                    HelpChoice(
                        label,
                        helpQuery.isEmpty() && currentFilter(categoryFilter) == id,
                        { choose(scope, categoryFilter, choiceState, resultsRequester, id) },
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
                        choose(scope, categoryFilter, choiceState, resultsRequester, "all")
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
                    content = { Text("提交反馈") },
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
                                choose(scope, categoryFilter, choiceState, resultsRequester, text(topic, "id"), true)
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
                content = { Text("提交反馈") },
            )
        },
    )
}
