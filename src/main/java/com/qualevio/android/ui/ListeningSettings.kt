/*
 * Builds a modal bottom sheet for listening preferences. It copies the initial values out of a
 * JSONObject into local Compose state, and the rows inside edit only that state. Only the finish
 * button packs the values into a new JSONObject and passes it to onSave; closing the sheet calls
 * onDismiss and keeps no edits. Numeric settings are held as strings so they match the option keys
 * of the selects, and they are parsed back when saving. Small private helpers draw the groups,
 * checkboxes, hints and select rows, and ListeningVoiceChoices draws the two-option voice radio
 * row.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.number
import com.qualevio.android.data.text
import org.json.JSONObject

// 听词设置面板：各项先存在本地状态里，点「完成」时整体交给 onSave。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListeningSettingsSheet(
	prefs: JSONObject,
	onDismiss: () -> Unit,
	voiceLabel: String? = null,
	onVoices: () -> Unit = {},
	voiceSelection: String = "female",
	voiceReady: Boolean = false,
	onSelectVoice: (String) -> Unit = {},
	onSave: (JSONObject) -> Unit,
) {
	// remember has no keys here, so each value is read from prefs once when the sheet enters
	// composition; later changes to prefs while the sheet is open are not shown.
	val details = remember { mutableStateOf(flag(prefs, "details", true)) }
	val accent = remember { mutableStateOf(text(prefs, "accent", "us")) }
	// Kept as a string because LearningSettingSelect matches value against option keys: a stored
	// repeat of 2 becomes "2", which selects the ("2", "2遍") option.
	val repeat = remember { mutableStateOf(number(prefs, "repeat", 2).toString()) }
	// optDouble plus toString gives keys like "1.0" or "0.75", the same form the speed options
	// below produce from their Double list.
	val rate = remember { mutableStateOf(prefs.optDouble("rate", 1.0).toString()) }
	val gap = remember { mutableStateOf(number(prefs, "gap", 2).toString()) }
	val order = remember { mutableStateOf(text(prefs, "order", "sequence")) }
	// 自动续听只在顺序播放时生效。
	val autoNext = remember { mutableStateOf(flag(prefs, "autoNext", true) && order.value == "sequence") }
	// "0" is the key of the timer's off option, so a stored 0 shows as no timer.
	val timer = remember { mutableStateOf(number(prefs, "timer").toString()) }

	// 面板最高占窗口高度的 85%。
	val screenH = with(LocalDensity.current) {
		// containerSize is in pixels; converting to dp lets the 0.85 height cap below be applied
		// in the same unit as heightIn.
		LocalWindowInfo.current.containerSize.height.toDp()
	}
	// skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
	// halfway.
	val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
	ModalBottomSheet(
		onDismissRequest = onDismiss,
		sheetState = sheetState,
		containerColor = surface,
	) {
		Column(
			Modifier
				.fillMaxWidth()
				.heightIn(max = screenH * 0.85f)
				.padding(horizontal = 22.dp)
				.padding(bottom = 30.dp)
				.testTag("listening-settings-dialog"),
		) {
			// 顶栏：标题 + 关闭。
			Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
				Text("安排你的听词节奏", Modifier.weight(1f), color = textInk, fontSize = 20.sp)
				IconAction("learn_close", "关闭收听设置", onDismiss)
			}
			Text("每轮最多 20 词", Modifier.padding(top = 8.dp, bottom = 18.dp), color = textMuted, fontSize = 14.sp)
			// 中段内容可滚动；底部按钮不随之滚走。
			Column(
				Modifier
					.weight(1f, fill = false)
					.verticalScroll(rememberScrollState())
					.testTag("listening-settings-body"),
				verticalArrangement = Arrangement.spacedBy(22.dp),
			) {
				ListeningSettingsGroup("播放内容") {
					ListeningSettingCheck(
						"显示并朗读释义与例句",
						details.value,
						{ details.value = it },
					)
					ListeningSettingHint("关闭后，仍播放单词发音和字母拼读。")
				}
				ListeningSettingsGroup("发音与节奏") {
					// 朗读语音：仅在提供了语音信息时显示。
					if (voiceLabel != null) {
						Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
							Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
								Text("朗读语音", color = textInk, fontSize = 14.sp)
								Spacer(Modifier.width(24.dp))
								ListeningVoiceChoices(
									selected = voiceSelection,
									onSelect = onSelectVoice,
									modifier = Modifier.weight(1f),
								)
								TextButton(onClick = onVoices, contentPadding = PaddingValues(horizontal = 4.dp)) {
									// The same onVoices callback runs in both cases; only the
									// label changes with voiceReady.
									Text(if (voiceReady) "试听" else "下载", fontSize = 13.sp)
								}
							}
							if (!voiceReady) {
								ListeningSettingHint("语音尚未下载，选择音色后下载。")
							}
						}
					}
					LearningSettingSelect("单词发音", accent.value, listOf("us" to "美式英语", "uk" to "英式英语")) { accent.value = it }
					LearningSettingSelect("单词重复次数", repeat.value, (1..3).map { "$it" to "${it}遍" }) { repeat.value = it }
					// Keys stay the raw Double string while labels drop a trailing ".0": 1.0 gives
					// key "1.0" and label "1×", and 0.75 gives "0.75×".
					LearningSettingSelect("播放速度", rate.value, listOf(0.75, 1.0, 1.25, 1.5).map { it.toString() to "${it.toString().removeSuffix(".0")}×" }) { rate.value = it }
					LearningSettingSelect("词间停顿", gap.value, listOf(0, 1, 2, 3, 5).map { "$it" to "${it}秒" }) { gap.value = it }
				}
				ListeningSettingsGroup("循环与续听") {
					// 切到非顺序模式时同时关闭自动续听。
					LearningSettingSelect(
						"播放模式",
						order.value,
						listOf("sequence" to "顺序播放", "word" to "单词循环", "round" to "本轮循环"),
					) {
						order.value = it
						// Leaving sequence mode clears autoNext, and switching back does not turn
						// it on again; the user must tick it.
						if (it != "sequence") autoNext.value = false
					}
					// The checkbox is enabled only in sequence mode, matching the rule enforced at
					// load and at save.
					ListeningSettingCheck(
						"自动续听下一轮",
						autoNext.value,
						{ autoNext.value = it },
						order.value == "sequence",
					)
					ListeningSettingHint(
						if (order.value == "sequence") "开启后，本轮结束短暂停顿，再听下一批未听词。"
						else "顺序播放时可开启。",
					)
				}
				ListeningSettingsGroup("定时停止") {
					LearningSettingSelect(
						"停止时间",
						timer.value,
						listOf("0" to "关闭定时") + listOf(5, 15, 30, 60).map { minutes ->
							"$minutes" to "${minutes}分钟"
						},
					) { timer.value = it }
					ListeningSettingHint("到时优先停止；词书听完后结束，不自动从头播放。")
				}
			}
			// 底部固定区：分隔线 + 完成按钮。
			Column(Modifier.fillMaxWidth().padding(top = 16.dp).testTag("listening-settings-footer")) {
				DividerLine()
				Spacer(Modifier.height(18.dp))
				// remember(onSave) keeps the same click lambda across recompositions. The state
				// values are read inside it when it is clicked, so it still saves the latest
				// edits.
				Primary("完成", onClick = remember(onSave) {
					{
						onSave(json(
							"details" to details.value,
							"accent" to accent.value,
							"repeat" to repeat.value.toInt(),
							"rate" to rate.value.toDouble(),
							"gap" to gap.value.toInt(),
							"order" to order.value,
							"autoNext" to (autoNext.value && order.value == "sequence"),
							"timer" to timer.value.toInt(),
						))
					}
				})
			}
		}
	}
}

/**
 * Shows two radio-style choices in one row, each taking half the width given by modifier.
 * Selection is checked by key equality, so a selected value that matches neither key leaves both
 * unselected.
 */
@Composable
fun ListeningVoiceChoices(
	selected: String,
	onSelect: (String) -> Unit,
	modifier: Modifier = Modifier,
) {
	Row(
		modifier
			.selectableGroup()
			.testTag("listening-voice-options"),
		horizontalArrangement = Arrangement.spacedBy(4.dp),
		verticalAlignment = Alignment.Top,
	) {
		listOf("female" to "自然女声", "male" to "沉稳男声").forEach { (value, label) ->
			val isSelected = selected == value
			// The whole row is the selectable target with Role.RadioButton. The RadioButton gets
			// onClick = null so that taps and accessibility are handled once, by the row.
			Row(
				Modifier
					.weight(1f)
					.heightIn(min = 48.dp)
					.selectable(
						selected = isSelected,
						role = Role.RadioButton,
						onClick = { onSelect(value) },
					)
					.testTag("listening-voice-$value"),
				verticalAlignment = Alignment.CenterVertically,
			) {
				RadioButton(selected = isSelected, onClick = null, modifier = Modifier.size(28.dp))
				Text(label, color = textInk, fontSize = 14.sp, maxLines = 1)
			}
		}
	}
}

/**
 * Puts a weighted label on the left and a fixed 130 dp SelectField on the right. The row's text
 * already shows the label, so the field's own label is left blank and the label is reused as its
 * contentDescription.
 */
@Composable
fun LearningSettingSelect(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
	Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
		Text(label, Modifier.weight(1f), color = textInk, fontSize = 14.sp)
		SelectField(
			label = "",
			value = value,
			options = options,
			onSelect = onSelect,
			modifier = Modifier.width(130.dp),
			contentDescription = label,
		)
	}
}

@Composable
private fun ListeningSettingCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
	Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
		// A disabled row also dims its label, so the inactive state is visible beyond the checkbox
		// itself.
		Text(label, Modifier.weight(1f), color = if (enabled) textInk else textMuted.copy(alpha = 0.6f), fontSize = 14.sp)
		// semanticsLabel ties the row's text to the checkbox for accessibility, because the
		// visible Text is a separate node.
		Checkbox(checked = checked, onCheckedChange = onChange, modifier = Modifier.semanticsLabel(label), enabled = enabled)
	}
}

// 开关下方的说明文字。
@Composable
private fun ListeningSettingHint(text: String) {
	Text(text, Modifier.padding(bottom = 4.dp), color = textMuted, fontSize = 12.sp, lineHeight = 22.sp)
}

// 设置分组：标题下接一条分隔线，再放分组内容。
@Composable
private fun ListeningSettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
	Column(Modifier.fillMaxWidth()) {
		// Group titles use the theme's primary color, while the other text uses the fixed textInk
		// and textMuted colors.
		Text(title, Modifier.padding(bottom = 9.dp), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
		DividerLine()
		content()
	}
}
