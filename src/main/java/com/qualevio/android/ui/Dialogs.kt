/*
 * Renders the app's modal dialogs, choosing which one to show from the string in vm.dialog. The
 * names "listen-voices" and "listen-settings" get their own voice dialog or settings sheet and
 * return early; every other name shares one modal bottom sheet with a title row and a body picked
 * by a when. Per-dialog inputs come from the JSON in vm.dialogData through the text, number, flag
 * and rows helpers, and the action buttons call view model methods, mostly disabled while vm.busy.
 * Each close path sets vm.dialog to "", except that a close-account request in progress blocks
 * swiping, scrim taps and the close icon. While the snackbar host holds data, a popup inside the
 * sheet shows H5Notice.
 */
package com.qualevio.android.ui

import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.meaning
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.strings
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.ListeningVoices
import org.json.JSONObject

/**
 * onListeningSelect is passed on unchanged to ListeningQueue in the "playlist" sheet, so it
 * receives whatever value that queue reports for a chosen row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDialogs(vm: SwiftViewModel, noticeHost: SnackbarHostState, onListeningSelect: (Int) -> Unit) {
    val context = LocalContext.current
    val name = vm.dialog
    // remember keeps the ListeningVoices instance for as long as AppDialogs stays composed, so the
    // lookup is not repeated on each recomposition.
    val listeningVoices = remember { ListeningVoices.get(context) }
    // collectAsState recomposes this function whenever the voice state flow emits, so eligible,
    // label, selected and ready below always reflect the latest value.
    val listeningVoiceState by listeningVoices.state.collectAsState()
    // An ineligible "listen-voices" request is closed from a LaunchedEffect, so vm.dialog is
    // written after composition rather than during it.
    if (name == "listen-voices") {
        if (listeningVoiceState.eligible) ListeningVoiceDialog(listeningVoices, { vm.dialog = "" })
        else LaunchedEffect(Unit) { vm.dialog = "" }
        return
    }
    // pendingVoice holds the voice id the voice dialog should open with; null means that dialog is
    // not shown.
    if (name == "listen-settings") {
        var pendingVoice by remember { mutableStateOf<String?>(null) }
        // The voice label is passed only when voices are eligible; null lets the sheet omit the
        // voice entry.
        ListeningSettingsSheet(
            prefs = vm.listeningPrefs,
            onDismiss = { vm.dialog = "" },
            voiceLabel = if (listeningVoiceState.eligible) listeningVoiceState.label else null,
            onVoices = { pendingVoice = listeningVoiceState.selected },
            voiceSelection = listeningVoiceState.selected,
            voiceReady = listeningVoiceState.ready,
            onSelectVoice = { id ->
                if (listeningVoiceState.ready) {
                    // When voices are ready, a pick only calls select if it differs from the
                    // current selection; otherwise the id is parked in pendingVoice and the voice
                    // dialog opens with it.
                    if (id != listeningVoiceState.selected) listeningVoices.select(id)
                } else pendingVoice = id
            },
            onSave = { settings ->
                vm.saveListenSettings(settings)
                AudioHub.updateSettings(context, settings)
            })
        // The voice dialog stays composed on top of the settings sheet until its dismiss callback
        // clears pendingVoice.
        pendingVoice?.let { selected ->
            ListeningVoiceDialog(listeningVoices, { pendingVoice = null }, selected)
        }
        return
    }
    // rememberUpdatedState lets the confirm lambda below, which the sheet state keeps after its
    // first composition, read the current busy value each time a state change is requested.
    val closeBusy = rememberUpdatedState(name == "close-account" && vm.busy)
    // The sheet cannot be swiped away while the account is being closed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { target ->
        target != SheetValue.Hidden || !closeBusy.value
    }
    // Scrim taps and back presses are ignored while the account is being closed, matching the
    // swipe rule in the sheet state.
    ModalBottomSheet(
        onDismissRequest = { if (!closeBusy.value) vm.dialog = "" },
        sheetState = sheetState,
        containerColor = Surface
    ) {
        // Converts the window height from pixels to dp; for example 2400 px at density 3 gives 800
        // dp, so the column below is capped at 680 dp.
        val windowHeight = with(LocalDensity.current) {
            LocalWindowInfo.current.containerSize.height.toDp()
        }
        // The height cap is applied before verticalScroll, so content taller than 85% of the
        // window scrolls inside the sheet instead of growing it.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = windowHeight * 0.85f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // "edit-word" picks its add or edit title by whether dialogData has a blank id;
                // names not listed fall back to the generic title.
                val title = when (name) {
                    "refund" -> "申请退款"
                    "payment" -> "确认模拟会员订单"
                    "backup-restore" -> "预览还原"
                    "import-preview" -> "导入预览"
                    "reset-learning" -> "恢复初始状态？"
                    "connection" -> "连接设置"
                    "logout" -> "退出登录？"
                    "delete-word" -> "删除词条？"
                    "new-book" -> "新建私人词书"
                    "edit-word" -> if (text(vm.dialogData, "id").isBlank()) "新增单词" else "编辑单词"
                    "playlist" -> "播放队列"
                    "study-settings" -> "学习设置"
                    "legal" -> "协议说明"
                    "listen-settings" -> "安排你的听词节奏"
                    "close-account" -> "注销账号"
                    "notices" -> "消息通知"
                    else -> "提示"
                }
                Text(title, color = TextInk, fontSize = 20.sp)
                // The close icon is disabled for the same busy close-account case that blocks
                // swipe and scrim dismissal.
                IconAction("learn_close", "关闭", { vm.dialog = "" }, enabled = !closeBusy.value)
            }
            when (name) {
                "delete-word" -> {
                    Text("将删除 ${text(vm.dialogData, "word")}，此操作无法撤销。", color = TextMuted)
                    // Only the single id from dialogData is passed, wrapped in a one-element list.
                    Primary("确认删除", { vm.deleteWords(listOf(text(vm.dialogData, "id"))) }, enabled = !vm.busy)
                }
                "edit-word" -> {
                    // These fields are seeded from dialogData once; remember has no key, so edits
                    // survive recomposition but a later change to dialogData does not reset them
                    // while this branch stays composed.
                    var word by remember { mutableStateOf(text(vm.dialogData, "word")) }
                    var meaning by remember { mutableStateOf(meaning(vm.dialogData)) }
                    var part by remember { mutableStateOf(text(vm.dialogData, "pos")) }
                    var example by remember { mutableStateOf(text(vm.dialogData, "example_text")) }
                    Field("英文单词", word, { word = it })
                    Field("词性（可选）", part, { part = it })
                    Field("中文释义", meaning, { meaning = it }, multiline = true)
                    Field("例句", example, { example = it }, multiline = true)
                    Primary("保存单词", {
                        val id = text(vm.dialogData, "id")
                        // A blank id is passed as null, which the save call receives for a new
                        // word rather than an edit.
                        vm.saveWord(id.ifBlank { null }, word, meaning, example, part)
                    }, enabled = !vm.busy && word.isNotBlank() && meaning.isNotBlank())
                }
                "new-book" -> {
                    var title by remember { mutableStateOf("") }
                    Field("词书名称", title, { title = it })
                    Primary("创建词书", { vm.createBook(title) }, enabled = !vm.busy && title.isNotBlank())
                }
                "study-settings" -> {
                    // The select writes straight to vm.studyAccent, so the choice takes effect
                    // before "完成" is pressed.
                    LearningSettingSelect("默认单词发音", vm.studyAccent, listOf("us" to "美式英语", "uk" to "英式英语")) { vm.studyAccent = it }
                    // Loop and auto play are mutually exclusive: switching one on clears the
                    // other, while switching one off leaves the other unchanged.
                    CheckRow("循环播放单词", vm.studyLoop, {
                        vm.studyLoop = it
                        if (it) vm.studyAuto = false
                    })
                    CheckRow("自动播放发音", vm.studyAuto, {
                        vm.studyAuto = it
                        if (it) vm.studyLoop = false
                    })
                    // The automatic meaning option is offered only while vm.mode is "meaning".
                    if (vm.mode == "meaning") CheckRow("自动显示释义", vm.autoMeaning, { vm.autoMeaning = it })
                    // All toggles above have already been written to vm; this button only calls
                    // saveStudySettings.
                    Primary("完成", {
                        vm.saveStudySettings()
                    })
                }
                "import-preview" -> {
                    // A null preview falls back to an empty JSONObject, so the helpers below read
                    // their defaults instead of failing.
                    val preview = vm.importPreview ?: JSONObject()
                    // This local name shadows the dialog name inside this branch and starts from
                    // importName, or the default title when that key is absent.
                    var name by remember { mutableStateOf(text(vm.dialogData, "importName", "我的导入词书")) }
                    Text("${number(preview, "count")}词 · 重复${number(preview, "duplicateCount")} · 无效${number(preview, "invalidCount")}", color = TextInk)
                    Text(text(preview, "message"), color = TextMuted, fontSize = 13.sp)
                    strings(preview, "issues").forEach { Text(it, color = MaterialTheme.colorScheme.error) }
                    // At most the first 20 preview rows are listed, whatever the total count.
                    rows(preview, "rows").take(20).forEach { Text("${text(it, "word")} · ${meaning(it)}", color = TextInk, fontSize = 13.sp) }
                    Field("导入词书名称", name, { name = it })
                    Primary("确认导入", { vm.commitImport(name) }, enabled = !vm.busy && flag(preview, "canCommit") && name.isNotBlank())
                }
                "backup-restore" -> {
                    Text("还原将替换学习数据和私人词书；订单与会员不回滚，当前状态先自动备份。", color = TextMuted)
                    Text("私人词书 ${number(vm.dialogData, "books")} 本 · 词条 ${number(vm.dialogData, "words")} 词\n学习记录 ${number(vm.dialogData, "learning")} 条 · 学习事件 ${number(vm.dialogData, "events")} 条", color = TextInk, fontSize = 14.sp, lineHeight = 24.sp)
                    if (number(vm.dialogData, "retiredWords") > 0) Text("${number(vm.dialogData, "retiredWords")}条已移除词条的旧记录不会还原。", color = TextMuted)
                    // Keyed by backupId, so both plan fields reset when a different backup is
                    // previewed; they default to 20 and 100 when the keys are missing and are held
                    // as text for editing.
                    var daily by remember(text(vm.dialogData, "backupId")) { mutableStateOf(number(vm.dialogData, "dailyQuota", 20).toString()) }
                    var review by remember(text(vm.dialogData, "backupId")) { mutableStateOf(number(vm.dialogData, "reviewLimit", 100).toString()) }
                    Field("还原后每日新词计划", daily, { daily = it }, keyboardType = KeyboardType.Number)
                    Field("还原后每日复习计划", review, { review = it }, keyboardType = KeyboardType.Number)
                    Primary("确认还原", {
                        // toIntOrNull turns empty or non-numeric input into null, so "abc" is
                        // passed as null rather than throwing.
                        vm.restoreBackup(daily.toIntOrNull(), review.toIntOrNull())
                    }, enabled = !vm.busy && flag(vm.dialogData, "canRestore"))
                }
                "reset-learning" -> {
                    var confirmation by remember { mutableStateOf("") }
                    Text("清空学习记录、私人词书、生成记录及备份。保留账号、会员、订单及当月文件生成用量。输入RESET确认。", color = TextMuted)
                    Field("输入RESET", confirmation, { confirmation = it })
                    // The button enables only on an exact, case-sensitive match of "RESET".
                    Primary("确认恢复初始状态", { vm.resetLearning() }, enabled = !vm.busy && confirmation == "RESET")
                }
                "connection" -> {
                    // Both addresses start from the view model's current values; edits stay local
                    // until the save button is pressed.
                    var api by remember { mutableStateOf(vm.base) }
                    var media by remember { mutableStateOf(vm.mediaBase) }
                    Text("填写现有服务地址。Android模拟器访问本机服务时使用10.0.2.2。正式版本仅支持HTTPS。", color = TextMuted)
                    Field("API服务地址", api, { api = it }, keyboardType = KeyboardType.Uri)
                    Field("音频资源地址", media, { media = it }, keyboardType = KeyboardType.Uri)
                    Primary("保存连接设置", {
                        // If configure throws, the sheet stays open and the exception message, or
                        // a fallback text when it has none, becomes vm.error; on success the sheet
                        // closes and a prompt to log in is shown.
                        runCatching { vm.configure(api, media) }
                            .onSuccess {
                                vm.dialog = ""
                                vm.message = "连接设置已保存，请登录"
                            }
                            .onFailure { vm.error = it.message ?: "地址无效" }
                    })
                }
                "payment" -> {
                    val order = vm.dialogData
                    // The snapshot is taken from product_snapshot as an object, else by parsing
                    // that field as a JSON string, and if parsing throws, from the dashboard's
                    // business object.
                    val snapshot = order.optJSONObject("product_snapshot") ?: runCatching {
                        JSONObject(text(order, "product_snapshot"))
                    }.getOrDefault(objectAt(vm.dashboard, "business"))
                    Text("订单编号：${text(order, "id")}", color = TextInk, fontSize = 13.sp)
                    Text("模拟渠道：${text(order, "channel")}", color = TextMuted, fontSize = 13.sp)
                    // Cents are divided by 100.0 for display, e.g. 1990 becomes 19.9; membership
                    // days default to 30 when the snapshot lacks them.
                    Text("¥${number(order, "amount_cents") / 100.0} · ${number(snapshot, "membershipDays", 30)}×24小时", color = TextInk, fontSize = 24.sp)
                    Text(
                        "六本官方词书；新词学习不设商业日额度，词表与试卷不设商业月额度；私人容量${number(snapshot, "memberBooks", 100)}本／${number(snapshot, "memberWords", 100000)}词。",
                        color = TextMuted
                    )
                    Text(
                        "预计北京时间 ${date(text(order, "expected_start"))} 起，至 ${date(text(order, "expected_end"))}；实际以成功授予时点接续，已有剩余时长保留。",
                        color = TextMuted
                    )
                    Text("本地模拟，不真实扣款，不自动扣款。价格与权益按本订单快照；售后可凭订单编号在帮助与反馈中申请。", color = TextMuted)
                    Primary("确认模拟支付", { vm.pay() }, enabled = !vm.busy)
                    Primary("取消订单", { vm.cancelOrder() }, enabled = !vm.busy, outline = true)
                }
                "refund" -> {
                    var reason by remember { mutableStateOf("") }
                    Text("订单：${text(vm.dialogData, "id")}", color = TextMuted)
                    // Input is cut to 500 characters on every edit, so pasted text longer than
                    // that is truncated rather than rejected.
                    Field("退款原因", reason, { reason = it.take(500) }, multiline = true)
                    Primary("提交退款申请", { vm.refund(reason) }, enabled = !vm.busy && reason.isNotBlank())
                }
                "close-account" -> {
                    var confirmation by remember { mutableStateOf("") }
                    DividerLine()
                    Text("注销后，账号及相关学习数据将被清除，无法恢复。", color = TextInk, fontWeight = FontWeight.SemiBold)
                    Text("备份及依法保留的信息按隐私政策处理。", color = TextMuted, fontSize = 13.sp)
                    // The password field is locked while the close request runs, so the submitted
                    // value cannot change mid-request.
                    Field("输入当前密码确认", confirmation, { confirmation = it }, password = true, enabled = !vm.busy)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Both buttons take weight 1f, splitting the row equally, with at least 46
                        // dp height.
                        OutlinedButton({ vm.dialog = "" }, enabled = !vm.busy, modifier = Modifier.weight(1f).heightIn(min = 46.dp)) { Text("取消") }
                        Button(
                            onClick = { vm.closeAccount(confirmation) },
                            enabled = !vm.busy,
                            modifier = Modifier.weight(1f).heightIn(min = 46.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB33141))
                        ) { Text(if (vm.busy) "正在提交…" else "确认注销") }
                    }
                }
                "logout" -> {
                    Text("退出后，可重新登录继续学习。", color = TextMuted)
                    Primary("退出登录", { vm.logout() }, enabled = !vm.busy)
                    Primary("取消", { vm.dialog = "" }, outline = true)
                }
                "legal" -> {
                // legal.json is read from the app assets and parsed once per composition of this
                // branch, thanks to remember.
                val pages = remember { JSONObject(context.assets.open("legal.json").bufferedReader().use { it.readText() }) }
                // The page is chosen by dialogData's kind, defaulting to "privacy".
                val page = objectAt(pages, text(vm.dialogData, "kind", "privacy"))
                Heading(text(page, "title"), "版本 ${text(page, "version")}")
                val htmlText = text(page, "html")
                // Html.fromHtml with flags 0 uses legacy mode; toString then drops all styling,
                // leaving plain text for the Text below.
                val plain = Html.fromHtml(htmlText, 0).toString()
                Text(plain, color = TextInk, fontSize = 14.sp, lineHeight = 25.sp)
            }
                "playlist" -> ListeningQueue(rows(vm.listen, "words"), vm.listenIndex, onListeningSelect)
                "notices" -> {
                    rows(vm.dashboard, "notices").forEach { item ->
                        Heading(
                            text(item, "title"),
                            text(item, "body")
                        )
                        // Each mark-read call runs through vm.execute, one per notice row.
                        SmallButton("标记已读", { vm.execute { vm.markNoticeRead(item) } })
                    }
                    // The empty message appears only when the dashboard's notices array has no
                    // rows.
                    if (rows(vm.dashboard, "notices").isEmpty()) Text("暂无新消息", color = TextMuted)
                }
            }
        }
        // The sheet draws in its own window, so the notice is hosted in a Popup inside it to
        // appear above the sheet, and only while a snackbar is showing.
        if (noticeHost.currentSnackbarData != null) {
            val density = LocalDensity.current
            // Notices appear just below the status bar, above the sheet.
            val top = WindowInsets.statusBars.getTop(density) + with(density) { 64.dp.roundToPx() }
            // The anchor is ignored; the popup is centred horizontally, e.g. a 900 px notice in a
            // 1080 px window gets x = 90, and is placed at the fixed top offset.
            val position = object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize
                ): IntOffset = IntOffset((windowSize.width - popupContentSize.width) / 2, top)
            }
            Popup(popupPositionProvider = position) {
                H5Notice(noticeHost, model = vm)
            }
        }
    }
}
