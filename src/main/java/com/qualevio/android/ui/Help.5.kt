/*
 * Shows a search field and category chips that share one caller-owned MutableState for the help
 * query. The field writes every edit into that state, and the placeholder, the clear action and
 * the chips all read or change the same value. The FocusRequester is attached to the field and
 * passed to clearSearch and onCategoryClick so both can act on the field's focus.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the help screen's panel: a title, a search field
// with a clear action, and a wrapped list of suggested categories.
// Members used here but declared elsewhere in the file:
//   HelpGlyph(name: String, modifier: Modifier, color: Color)
//   HelpTitle(icon: String, title: String, subtitle: String)
//   clearSearch(requester: FocusRequester, state: MutableState<String>)
//   onCategoryClick(category: String, requester: FocusRequester, state: MutableState<String>)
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
        // Each pair is (shown label, category passed on). For example, tapping "学习额度" sends "每日计划"
        // to onCategoryClick, not the label.
        listOf(
            "随身听" to "随身听",
            "学习额度" to "每日计划",
            "文件生成" to "生成次数",
            "找回密码" to "忘记密码",
        ).forEach { (label, category) ->
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(5.dp))
                    .clickable { onCategoryClick(category, searchFocus, query) }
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
