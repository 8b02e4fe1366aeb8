/*
 * Draws the feedback form and binds every control straight to the view model's feedbackType,
 * feedbackDraft and busy fields, so the form holds no state of its own. While busy is true the
 * type choices ignore taps, the text field is disabled and the submit button is off. Submitting
 * clears focus, hides the keyboard and then passes the current type and draft to sendFeedback.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel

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
