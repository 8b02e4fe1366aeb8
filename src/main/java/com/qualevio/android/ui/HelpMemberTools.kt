/*
 * Renders two Compose screens from the view model's JSON: a membership page built from the
 * dashboard and user objects, and a tools page for import, export, generated files and backups.
 * Both screens only read model state and forward clicks to view-model methods or callbacks.
 * createDownloadHandler builds a function with the same shape as ToolsScreen's download parameter.
 * That function fetches or builds the file bytes inside vm.execute, then saves, views, prints or
 * shares them. For a save, the name and bytes are parked in remembered state before the system
 * document picker opens, and the picker's callback writes them out once the user picks a target.
 */
package com.qualevio.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintManager
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lays out a heading column, a benefits card whose wording changes with membership, mock checkout
 * and gift state, then an order history panel and an optional compensation panel. Every value
 * comes from vm.dashboard, vm.user, vm.orders and vm.content, so the screen redraws whenever those
 * change.
 */
@Composable
fun MemberScreen(vm: SwiftViewModel) {
    val business = objectAt(vm.dashboard, "business")
    val privateCapacity = objectAt(vm.dashboard, "private_capacity")
    val membershipOffer = objectAt(vm.dashboard, "membership_offer")
    val giftGrant = objectAt(membershipOffer, "giftGrant")
    val isMember = flag(vm.user, "member")
    val mockCheckout = flag(vm.user, "mock_purchase_available")
    // Purchase buttons show when real sales are on or mock checkout is available. The notice at
    // the salesEnabled check further down tests only the business flag, so in mock mode the
    // buttons and the "not yet open" notice can appear together.
    val salesEnabled = flag(business, "salesEnabled") || mockCheckout

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("MORE ROOM TO LEARN", color = MaterialTheme.colorScheme.primary, fontSize = 10.sp, letterSpacing = 1.4.sp)
        Text("QualeVio 基础会员", color = textInk, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text(
            if (isMember) "会员有效期至 ${date(vm.user.text("membership_until"))}" else "为你的学习工具，留出更多空间。",
            color = textMuted,
            fontSize = 13.sp,
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                VisualDesign.tools,
                VisualDesign.cardShape,
            )
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            if (mockCheckout) "开发模拟 · 不会真实扣款" else "会员权益",
            color = Color(0xFFEFF6FF),
            fontSize = 11.sp,
        )
        Text(
            if (isMember) "会员权益与续期" else "一个会员，完整核心权益。",
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            // The price is stored in cents and divided by 100 for display, so a priceCents of 1900
            // shows as ¥19.
            Text("¥${number(business, "priceCents", 1900) / 100}", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Text(
                " / ${number(business, "membershipDays", 30)}天${if (mockCheckout) "模拟会员" else "会员周期"}",
                modifier = Modifier.padding(bottom = 6.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }
        // Capacity has two sources. A member sees their own private_capacity books and words, with
        // the business member figures passed as the third argument. A non-member sees the business
        // memberBooks and memberWords values, which is the capacity being offered.
        Text(
            "• 六本官方词书两类用户均可学习\n• 新词学习不设商业日额度\n• 文件生成不设商业月次数\n• " +
                "私人容量${if (isMember) number(privateCapacity, "books", number(business, "memberBooks", 100)) else number(business, "memberBooks", 100)}本／" +
                (if (isMember) number(privateCapacity, "words", number(business, "memberWords", 100000)) else number(business, "memberWords", 100000)) +
                "词",
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 31.sp,
        )
        Text(
            "免费用户可学习全部六本官方词书及本人私人词书，每日可学习${number(business, "freeDailyNew", 20)}个新词，每月可成功生成" +
                "${number(business, "freeMonthlyGeneration", 3)}次文件。私人容量${number(business, "freeBooks", 10)}本／${number(business, "freeWords", 10000)}词。" +
                "两类用户均可继续复习、使用四种学习模式和笔记，均无广告。",
            color = Color(0xFFEFF6FF),
            fontSize = 14.sp,
            lineHeight = 25.sp,
        )
        Text(
            "上述为商业额度；批量规模、并发与请求频率仍按统一技术限制执行。",
            color = Color(0xFFEFF6FF),
            fontSize = 14.sp,
            lineHeight = 25.sp,
        )
        // JSONObject.length() counts keys, so an empty giftGrant object hides this line. A source
        // of BUILTIN_GIFT gives the one-year wording, and any other source gives the three-month
        // registration wording.
        if (giftGrant.length() > 0) {
            Text(
                (if (giftGrant.text("source") == "BUILTIN_GIFT") "内置账号赠送1年会员"
                    else "注册赠送3个月会员") +
                    "，有效期至${date(giftGrant.text("ends_at"))}。到期后需付费续期，不自动续费或扣款。",
                color = Color(0xFFEFF6FF),
                fontSize = 14.sp,
                lineHeight = 25.sp,
            )
        }
        // The renewal window is read from membership_offer's startsAt and endsAt, so the dates
        // shown are whatever the offer carries.
        if (isMember) {
            Text(
                "续期从${date(membershipOffer.text("startsAt"))}起接续，预计有效期至" +
                    "${date(membershipOffer.text("endsAt"))}，保留已有剩余时长。",
                color = Color(0xFFEFF6FF),
                fontSize = 14.sp,
                lineHeight = 25.sp,
            )
        }
        if (salesEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // One button is made per channel code. The code string ("wechat" or "alipay") goes
                // to vm.createOrder, and the label only changes the caption. Buttons are disabled
                // while vm.busy is set.
                listOf("wechat" to "微信", "alipay" to "支付宝").forEach { (code, label) ->
                    Button(
                        onClick = { vm.createOrder(code) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 46.dp),
                        enabled = !vm.busy,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF1D4ED8)),
                    ) {
                        Text("模拟$label${if (isMember) "续期" else "开通"}", fontSize = 13.sp)
                    }
                }
            }
        }
        Text(
            "仅一个基础会员档位；已购时长与容量按原订单权益保护。" +
                (if (mockCheckout) "当前为本地模拟验证，不会真实扣款。" else ""),
            color = Color(0xFFEFF6FF),
            fontSize = 14.sp,
            lineHeight = 25.sp,
        )
        if (!flag(business, "salesEnabled")) Text(
            "正式付费续期暂未开放；到期未续费将恢复免费权益，学习记录保留。现有会员有效期不受影响。",
            color = Color(0xFFEFF6FF),
            fontSize = 14.sp,
            lineHeight = 25.sp,
        )
        // The reminder toggle also shows for a user who is no longer a member but still has a
        // membership_until value, so a lapsed member can keep or turn off reminders.
        if (isMember || vm.user.text("membership_until").isNotBlank()) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.25f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = flag(vm.user, "renewal_reminder"),
                    onCheckedChange = { vm.memberReminder(it) },
                    enabled = !vm.busy,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.White,
                        checkmarkColor = blue,
                    ),
                )
                Text("会员到期站内提醒", color = Color.White)
            }
            Text(
                "提前3天及到期时各提醒一次；可关闭，不要求系统通知权限。",
                color = Color.White,
                fontSize = 13.sp,
                lineHeight = 23.sp,
            )
        }
        // Both conditions are needed: the business must allow mock auto-renew and this user must
        // have mock purchase available.
        if (flag(business, "mockAutoRenewEnabled") && flag(vm.user, "mock_purchase_available")) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.25f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = flag(vm.user, "auto_renew"),
                    onCheckedChange = { vm.memberReminder(autoRenew = it) },
                    enabled = !vm.busy,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.White,
                        checkmarkColor = blue,
                    ),
                )
                Text("模拟自动续费", color = Color.White)
            }
            Text(
                "到期后模拟续期${number(business, "membershipDays", 30)}天，不真实扣款。",
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }
    Panel {
        Heading("订单记录")
        // Each order shows channel and amount, date and status, id, an optional grant end, and at
        // most one action that depends on status and refund state.
        vm.orders.forEach { order ->
            Text(
                "${order.text("channel")} · ¥${number(order, "amount_cents") / 100.0}",
                color = textInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${date(order.text("created_at"))} · ${statusName(order.text("status"))}",
                color = textMuted,
                fontSize = 12.sp,
            )
            Text("订单号：${order.text("id")}", color = textMuted, fontSize = 11.sp)
            if (order.text("granted_until").isNotBlank()) Text(
                "有效期至：${date(order.text("granted_until"))}",
                color = textMuted,
                fontSize = 12.sp,
            )
            // Only PENDING orders can be resumed. vm.continueOrder gets the whole order object.
            if (order.text("status") == "PENDING") {
                SmallButton("查看并继续订单", { vm.continueOrder(order) })
            }
            // When a refund status exists it is shown with the decision, and no refund button is
            // offered. Otherwise only PAID orders whose channel is neither registration nor
            // builtin_gift get the refund button, because those two channels are grants rather
            // than purchases.
            if (order.text("refund_status").isNotBlank()) {
                Text(
                    "退款：${statusName(order.text("refund_status"))} ${order.text("refund_decision")}",
                    color = textMuted,
                )
            } else if (order.text("status") == "PAID" &&
                order.text("channel") !in listOf("registration", "builtin_gift")
            ) {
                SmallButton("申请退款", {
                    // dialogData is set before dialog so the "refund" dialog finds the order
                    // already in place when it opens.
                    vm.dialogData = order
                    vm.dialog = "refund"
                })
            }
            DividerLine()
        }
        if (vm.orders.isEmpty()) Text("暂无订单", color = textMuted)
    }
    // Compensation entries are picked out of vm.content's items by source == "COMPENSATION". The
    // panel is skipped entirely when none match.
    val compensations = rows(vm.content, "items").filter { it.text("source") == "COMPENSATION" }
    if (compensations.isNotEmpty()) {
        Panel {
            Heading("服务补足记录")
            compensations.forEach { item ->
                Text(
                    "${item.text("reason")} · 补足${number(item, "seconds")}秒",
                    color = textInk,
                )
                Text(
                    "${date(item.text("starts_at"))} 至 ${date(item.text("ends_at"))}",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Maps backend status codes for orders, refunds and export jobs to Chinese labels. Any code not in
 * the map is returned unchanged, so "UNKNOWN" displays as "UNKNOWN" rather than blank.
 */
fun statusName(value: String): String = mapOf(
    "PENDING" to "待支付",
    "PAID" to "已支付",
    "CANCELLED" to "已取消",
    "REFUNDED" to "已退款",
    "EXPIRED" to "已过期",
    "SUCCEEDED" to "已完成",
    "RUNNING" to "生成中",
    "FAILED" to "失败",
    "REQUESTED" to "待处理",
    "APPROVED" to "已批准",
    "REJECTED" to "已拒绝",
)[value] ?: value

/**
 * Holds the import name and export options in remembered local state, and passes them to the model
 * only when a button is pressed. File actions go through the download callback with a mode string
 * of "view", "save", "print" or "share".
 */
@Composable
fun ToolsScreen(model: SwiftViewModel, importFile: () -> Unit, download: (JSONObject, String) -> Unit) {
    var importName by remember { mutableStateOf("我的导入词书") }
    var exportRange by remember { mutableStateOf("book") }
    var exportMode by remember { mutableStateOf("list") }
    var exportFormat by remember { mutableStateOf("PDF") }
    // Start index and batch size are kept as strings so the text fields can hold partial or empty
    // input. They are parsed only when "生成文件" is pressed.
    var startIndex by remember { mutableStateOf("1") }
    var chunkSize by remember { mutableStateOf("10000") }
    PageBanner("工具中心", "导入自己的词表，带走一份可以打印的学习材料。", "tools")
    Panel {
        SectionHeading("自定义词书导入", "TXT / CSV / Excel，自动识别单词、释义、例句。", "plus", teal)
        Field("词书名称", importName, { importName = it })
        Primary("选择文件", {
            // The chosen name is stored in model.dialogData before importFile runs, so it is
            // already on the model when the picked file comes back.
            model.dialogData = json("importName" to importName)
            importFile()
        }, secondary = true)
        SmallButton("下载CSV模板", {
            // A JSON with template = true makes runDownloadAction build the CSV template locally
            // instead of downloading. The file is saved as QualeVio-模板.csv.
            download(json("format" to "CSV", "template" to true), "save")
        }, iconKey = "download")
        if (model.importPreview != null) {
            SmallButton("查看导入预览", { model.dialog = "import-preview" })
        }
    }
    Panel {
        SectionHeading("导出与试卷生成", icon = "download", tint = violet)
        SelectField(
            "导出范围",
            exportRange,
            listOf("book" to "整本词书 / 自定义词书", "weak" to "生词本", "mistakes" to "错题"),
            {
                exportRange = it
            },
        )
        if (exportRange == "book") SelectField(
            "词书",
            model.selectedBook,
            model.books.map { book ->
                book.text("id") to book.text("name")
            },
            {
                model.selectedBook = it
            },
        )
        SelectField("版式", exportMode, listOf(
            "list" to "单词清单",
            "bilingual" to "中英对照默写卷 + 答案",
            "chinese" to "纯中文默写卷 + 答案",
            "english" to "纯英文自测卷 + 答案",
        ), { value ->
            exportMode = value
            // Only the word list supports XLSX and TXT. Switching to any test-paper layout forces
            // PDF, so a previously chosen format can't survive while the format list offers only
            // PDF.
            if (value != "list") exportFormat = "PDF"
        })
        SelectField("格式", exportFormat, if (exportMode == "list") listOf(
            "PDF" to "PDF（可打印）",
            "XLSX" to "Excel",
            "TXT" to "TXT",
        ) else listOf("PDF" to "PDF（可打印）"), { exportFormat = it })
        // The batch fields appear for the weak-word and mistakes ranges, or when model.book
        // reports more than 10000 words. When they are hidden, their stored values (by default 1
        // and 10000) are still sent.
        if (exportRange != "book" || number(model.book, "total") > 10000) {
            Text("每批独立生成并计一次，单次最多10000词。", color = textMuted, fontSize = 12.sp)
            Field("从第几个词开始", startIndex, { startIndex = it }, keyboardType = KeyboardType.Number)
            Field("本批最多词数", chunkSize, { chunkSize = it }, keyboardType = KeyboardType.Number)
        }
        Primary("生成文件", {
            model.export(
                exportRange,
                exportMode,
                exportFormat,
                startIndex.toIntOrNull() ?: 1,
                chunkSize.toIntOrNull() ?: 10000,
            )
        }, enabled = !model.busy)
        Text(
            "成功文件保留30天，会员到期不缩短期限。" +
                (if (flag(model.user, "member")) "会员生成不设商业月额度。"
                else "免费每月${number(objectAt(model.dashboard, "business"), "freeMonthlyGeneration", 3)}次，已用${number(model.dashboard, "free_generation_used")}次。") +
                "海报与重复下载不计次。",
            color = textMuted,
            fontSize = 11.sp,
            lineHeight = 20.sp,
        )
    }
    Panel {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("我的文件", color = textInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            SmallButton("刷新", { model.refreshFiles() })
        }
        // Poster generation always uses the "book" range with PNG format and a start and size of
        // 1.
        SmallButton("生成打卡海报", { model.export("book", "poster", "PNG", 1, 1) })
        model.files.forEach { file ->
            Text(
                "${file.text("kind")} · ${file.text("format")}",
                color = textInk,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "${statusName(file.text("status"))} · ${date(file.text("created_at"))}",
                color = textMuted,
                fontSize = 12.sp,
            )
            Text("保留至 ${date(file.text("expires_at"))}", color = textMuted, fontSize = 11.sp)
            if (file.text("error_message").isNotBlank()) Text(
                file.text("error_message"),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Actions are offered only for jobs that SUCCEEDED and are not flagged expired.
                // Print is limited to PDF because printing hands the raw bytes to PdfPrintAdapter.
                if (file.text("status") == "SUCCEEDED" && !flag(file, "expired")) {
                    SmallButton("预览", { download(file, "view") })
                    SmallButton("下载", { download(file, "save") })
                    if (file.text("format") == "PDF") SmallButton("打印", { download(file, "print") })
                    SmallButton("分享", { download(file, "share") })
                }
            }
            // The repair button depends only on the can_repair flag, not on the job's status.
            if (flag(file, "can_repair")) SmallButton("免费修复文件", { model.repairFile(file.text("id")) })
            DividerLine()
        }
        if (model.files.isEmpty()) Text("暂无生成文件", color = textMuted)
    }
    Panel {
        SectionHeading(
            "学习数据备份",
            "还原将替换学习数据和私人词书，订单及会员不回滚。",
            "security",
            amber,
        )
        Primary("创建备份", { model.createBackup() }, enabled = !model.busy, secondary = true)
        model.backups.forEach { backup ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(date(backup.text("created_at")), modifier = Modifier.weight(1f), color = textInk, fontSize = 13.sp)
                // Previewing sends only the backup id. The restore itself is left to whatever
                // model.previewBackup sets up.
                SmallButton("预览还原", { model.previewBackup(backup.text("id")) })
            }
        }
    }
}

/**
 * Reads the display name of a picked document through the content resolver. Both a null cursor and
 * an empty result give "import.csv", and use closes the cursor either way.
 */
fun documentName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else "import.csv"
        }
        ?: "import.csv"

/**
 * Must be called from composition, because it reads LocalContext and registers an activity-result
 * launcher. The returned lambda is what runs each file action.
 */
@Composable
fun createDownloadHandler(vm: SwiftViewModel): (JSONObject, String) -> Unit {
    val context = LocalContext.current
    // Remembered so the pending name and bytes outlive recomposition while the document picker is
    // open. The picker callback reads the same state object.
    val pendingState = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val pending by pendingState
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val file = pending
        // A cancelled picker returns a null uri, and nothing is written. A missing pending file is
        // also ignored.
        if (uri != null && file != null) vm.execute(toastOnSuccess = true) {
            saveDownload(vm, context, uri, file.second)
        }
    }
    // Every call runs inside vm.execute with toastOnSuccess, so a download, view, print or share
    // goes through the view model's shared execution path.
    return { file, mode ->
        vm.execute(toastOnSuccess = true) {
            runDownloadAction(file, vm, mode, saveLauncher, context, pendingState)
        }
    }
}

/**
 * Builds or fetches the bytes, derives a file name from the job id and format, then branches on
 * the action. "save" hands off to the picker. "print" sends the bytes to the print service.
 * "share" and "view" write a cache file and open a chooser.
 */
private suspend fun runDownloadAction(
    job: JSONObject,
    vm: SwiftViewModel,
    action: String,
    save: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    pending: MutableState<Pair<String, ByteArray>?>
) {
    val template = job.flag("template")
    // Template bytes are a fixed CSV header and one example row, so no network request is made for
    // them.
    val bytes = if (template) {
        "word,meaning,example,pos\nexample,示例,This is an example.,n.\n".toByteArray()
    } else {
        vm.api.download("/exports/${job.text("id")}/download")
    }
    // The format is lowercased and used as both the file extension and the MIME key. For example,
    // format "XLSX" and id 42 give "QualeVio-42.xlsx".
    val format = job.text("format", "PDF").lowercase()
    val name = "QualeVio-${if (template) "模板" else job.text("id")}.$format"
    // The save path must park the bytes before launching, because the picker result arrives later
    // in saveLauncher's callback. It returns here, so no cache file is written.
    if (action == "save") {
        pending.value = name to bytes
        save.launch(name)
        return
    }
    // mkdirs is harmless if the directory already exists. Files of the same name are overwritten
    // by writeBytes.
    val dir = File(context.cacheDir, "downloads").apply { mkdirs() }
    val file = File(dir, name)
    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
    // The authority string must match a FileProvider declared by the app, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // Any format other than pdf, xlsx or png, including csv and txt, is labelled text/plain.
    val mime = when (format) { "pdf" -> "application/pdf"; "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; "png" -> "image/png"; else -> "text/plain" }
    if (action == "print") {
        (context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(name, PdfPrintAdapter(name, bytes), null)
        return
    }
    // Sharing sends the content uri as EXTRA_STREAM, while viewing sets it as the intent's data.
    // Both carry the same MIME type.
    val intent = if (action == "share") Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
    else Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
    // Without this flag the receiving app could not read the FileProvider uri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, if (action == "share") "分享学习材料" else "预览学习材料"))
}

/**
 * Writes the bytes to the uri the user picked, on the IO dispatcher. A null output stream makes
 * the !! throw inside the caller's vm.execute.
 */
private suspend fun saveDownload(vm: SwiftViewModel, context: Context, uri: Uri, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }
    // The message is set only after the write has finished, on the caller's context.
    vm.message = "文件已保存"
}
