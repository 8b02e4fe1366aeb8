package com.qualevio.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.qualevio.android.data.json
import com.qualevio.android.ui.MemberScreen
import com.qualevio.android.ui.SwiftTheme
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 23 (help), 24 (membership) and 25 (tools), and the rules they rest on. */
class HelpMemberToolsTest : AppTest() {
    /** FileProvider keeps its roots per authority for the JVM; each Robolectric test has a cache dir of its own. */
    @Before fun newFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The form's submit button, once no load is running (it reads 提交中… while busy). */
    private fun submit() = (hasText("提交反馈") and hasClickAction() and hasAnyAncestor(hasTestTag("help-feedback-form"))).let { button ->
        compose.waitUntil(20_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // The matcher needs the idle label, a click action and the form as an ancestor, so it
        // finds nothing while a submit is running and the wait holds until the form is free again.
        compose.onNode(button)
    }
    /** Answers the picker or save document the app started for a result with this Uri; returns its Intent. */
    private fun answer(uri: Uri): Intent {
        // The Robolectric queue is drained one intent per poll, so a chooser found on the way is
        // used up and skipped, and polling goes on until a non-chooser request turns up.
        var sent: Intent? = null
        compose.waitUntil(20_000) { activity.onActivity { sent = shadowOf(it).nextStartedActivityForResult?.intent }; sent != null && sent!!.action != Intent.ACTION_CHOOSER }
        // Delivers RESULT_OK with the Uri as data to the request that was found, as a document
        // picker or creator would. The intent is returned so callers can check extras such as
        // EXTRA_TITLE.
        activity.onActivity { shadowOf(it).receiveResult(sent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
        return sent!!
    }

    /** A content Uri of the app's FileProvider to a file the test writes; its stream is registered with the resolver,
     *  as opening the provider's file descriptor needs java.io opened to reflection in this JVM. */
    private fun document(name: String, text: String): Uri {
        // The downloads subfolder is created first, since writeText does not create parent
        // directories, and getUriForFile maps only files that lie under one of the provider's
        // roots.
        val file = File(context.cacheDir, "downloads/$name").apply { parentFile!!.mkdirs(); writeText(text) }
        return FileProvider.getUriForFile(context, "com.qualevio.android.files", file)
            .also { shadowOf(context.contentResolver).registerInputStream(it, file.inputStream()) }
    }

    /** The next chooser the app started (waiting for it), unwrapped. */
    private fun started(): Intent {
        var intent: Intent? = null
        // Only a chooser ends the wait, and any other started activity is taken off the queue and
        // dropped; the real target is the intent wrapped in EXTRA_INTENT.
        compose.waitUntil(20_000) { activity.onActivity { intent = shadowOf(it).nextStartedActivity }; intent?.action == Intent.ACTION_CHOOSER }
        return intent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    private fun select(field: String, option: String) {
        compose.onNodeWithContentDescription(field).tap()
        // Several nodes can carry the option's text once the menu is open, and the last match is
        // the one tapped.
        compose.onAllNodes(hasText(option)).onLast().tap()
    }

    private fun importCsv(book: String) {
        type("词书名称", book)
        click("选择文件")
        // A header row plus two rows, the second with an empty example, so the preview counts two
        // words with no duplicates and no invalid rows.
        answer(document("words.csv", "word,meaning,example,pos\napple,苹果,An apple.,n.\nrun,跑,,v.\n"))
        waitFor("2词 · 重复0 · 无效0")
        click("确认导入")
        waitFor("导入完成")
    }

    @Test fun helpSearchAndFeedback() {
        start(newName())
        open("center", "帮助与反馈")
        compose.onNodeWithTag("搜索帮助").performTextReplacement("密码")
        waitFor("怎样修改密码或注销账号？")
        // Submitting with an empty description must leave the button disabled rather than post
        // anything.
        submit().tap(); submit().assertIsNotEnabled()
        compose.onNodeWithTag("问题描述").performTextReplacement("第一条：首页加载慢")
        submit().tap()
        waitFor("1条")
        compose.onNodeWithTag("feedback-type-内容纠错").tap()
        compose.onNodeWithTag("问题描述").performTextReplacement("apple 的释义有误")
        submit().tap()
        waitFor("2条")
        click("apple 的释义有误")
        waitFor("已收到你的「内容纠错」反馈", substring = true)
        // After the second submit the description field is empty again, as its character counter
        // shows 0.
        waitFor("0 / 2993")
    }

    /** The FAQ filter of HelpScreen: trimmed case-blind search over filled answers, topics, chips, links. */
    @Test fun helpFilterRules() {
        start(newName())
        open("center", "帮助与反馈")
        val search = compose.onNodeWithTag("搜索帮助")
        // A blank query is trimmed to nothing, so the default layout comes back with all 5
        // questions and both sections.
        search.performTextReplacement("   ")
        waitFor("5个问题"); waitFor("常见问题"); waitFor("按主题找答案")
        // A lower-case query still finds the CSV answer, which shows that matching ignores case.
        search.performTextReplacement("csv")
        waitFor("搜索结果"); waitFor("怎样导入自己的词表？")
        search.performTextReplacement("20个新词")
        click("每天能学多少个新词？")
        waitFor("免费用户每天可学习20个新词", substring = true)
        search.performTextReplacement("zzz")
        waitFor("暂未找到相关帮助"); waitFor("0个问题")
        compose.onNode(hasText("随身听") and isSelectable()).tap()
        waitFor("2个问题")
        // Choosing a topic chip clears the search text.
        assertEquals("", search.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        click("学习额度")
        waitFor("每天能学多少个新词？")
        // Clearing the search keeps the chosen topic, so the count stays at 2.
        compose.onNodeWithContentDescription("清空搜索").tap()
        waitFor("2个问题")
        compose.onNode(hasText("常见问题") and isSelectable()).tap()
        compose.onNodeWithTag("help-topic-files").tap()
        waitFor("文件与备份"); waitFor("3个问题")
        compose.onNodeWithTag("help-question-print").tap()
        click("前往工具中心")
        waitFor("自定义词书导入")
    }

    @Test fun membershipOrders() {
        val me = newName()
        start(me)
        open("center", "会员权益与订单")
        click("模拟微信开通")
        click("确认模拟支付")
        // The mock WeChat payment fails and the order stays unpaid, which is why it can be
        // cancelled next.
        waitFor("支付服务不可用，订单保持未支付")
        click("取消订单")
        waitFor("已取消", substring = true)
        click("模拟支付宝开通")
        waitFor("确认模拟支付")
        // Closing the Alipay sheet leaves that order pending, and the continue button reopens the
        // same payment sheet.
        compose.onNodeWithContentDescription("关闭").tap()
        click("查看并继续订单")
        waitFor("确认模拟支付")
        compose.onNodeWithContentDescription("关闭").tap()
        // The order is paid outside the UI, and a refresh is needed before the screen offers a
        // refund.
        StandIn.command("pay $me")
        compose.onNodeWithContentDescription("刷新").performClick()
        click("申请退款")
        // The refund submit stays disabled until a reason is typed.
        waitFor("提交退款申请").assertIsNotEnabled()
        type("退款原因", "买错了")
        click("提交退款申请")
        waitFor("退款：待处理", substring = true)
        compose.onNode(isToggleable()).tap()
        // The assertion is retried, because the toggle turns off only after the reminder change
        // has been applied.
        compose.waitUntil(20_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
    }

    /** MemberScreen's conditions (notes §1.D): when ordering, continuing, refunds and reminders are offered. */
    @Test fun purchaseConditions() {
        start()
        val vm = SwiftViewModel(context)
        activity.onActivity { it.setContent { SwiftTheme(false) { Column { MemberScreen(vm) } } } }
        // The view model's fields are written directly on the UI thread. org.json accepts the
        // unquoted keys and single quotes used here, and every order gets the same id and 1900
        // cents.
        fun show(business: String, user: String, vararg orders: String) = activity.onActivity {
            vm.dashboard = JSONObject("{business:{$business}}"); vm.user = JSONObject("{$user}")
            vm.orders = orders.map { JSONObject("{id:'o',amount_cents:1900,$it}") }
        }
        fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
        show("salesEnabled:false", "member:false")
        waitFor("正式付费续期暂未开放", substring = true)
        // With sales off and no mock purchase, neither ordering, the reminder nor auto-renew is
        // offered.
        assertEquals(listOf(0, 0, 0), listOf(count("模拟微信"), count("会员到期站内提醒"), count("模拟自动续费")))
        // Worked case for the counts below: only the pending WeChat order can be continued. Of the
        // four PAID orders, registration and builtin_gift offer no refund and the Alipay one
        // already shows its pending refund, so exactly one "申请退款" remains.
        show("salesEnabled:false,mockAutoRenewEnabled:true", "mock_purchase_available:true,membership_until:'2020-01-01T00:00:00Z'",
            "status:'PENDING',channel:'wechat'", "status:'PAID',channel:'registration'", "status:'PAID',channel:'builtin_gift'",
            "status:'PAID',channel:'alipay',refund_status:'REQUESTED'", "status:'PAID',channel:'wechat'", "status:'CANCELLED',channel:'alipay'")
        waitFor("模拟微信开通"); waitFor("开发模拟 · 不会真实扣款")
        assertEquals(listOf(1, 1, 1, 1, 1, 1), listOf(count("正式付费续期暂未开放"), count("会员到期站内提醒"), count("模拟自动续费"),
            count("查看并继续订单"), count("申请退款"), count("退款：待处理")))
        // A member with no orders and sales on sees renewal in place of the "not open" notice, and
        // an empty order list.
        show("salesEnabled:true", "member:true,membership_until:'2099-01-01T00:00:00Z'")
        waitFor("模拟支付宝续期")
        assertEquals(listOf(0, 1, 1), listOf(count("正式付费续期暂未开放"), count("会员到期站内提醒"), count("暂无订单")))
    }

    @Test fun toolsImportExportBackup() {
        start(newName())
        open("tools")
        importCsv("四级词表")
        click("生成文件")
        // Generating with no book chosen is refused with a prompt.
        waitFor("请选择词书")
        select("词书", "四级词表")
        click("生成文件")
        waitFor("单词清单 · PDF"); waitFor("已用1次", substring = true)
        click("生成打卡海报")
        waitFor("打卡海报 · PNG")
        select("导出范围", "生词本")
        click("生成文件")
        click("免费修复文件")
        // The repair is checked through the API, where the newest export's repairs count must
        // reach 1.
        compose.waitUntil(20_000) { api("/exports").getJSONArray("items").getJSONObject(0).optInt("repairs") == 1 }
        click("创建备份")
        click("预览还原")
        // The backup preview counts the one book and two words imported above.
        waitFor("私人词书 1 本 · 词条 2 词", substring = true)
        click("确认还原")
        waitFor("学习数据已还原")
    }

    /** The download handler (runDownloadAction, saveDownload): template, save, view, share, print, a failed download. */
    @Test fun downloadBranches() {
        start(newName())
        open("tools")
        click("下载CSV模板")
        val template = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/template.csv")
        // The output stream is registered before the save is answered, so the app's write lands in
        // the byte buffer.
        shadowOf(context.contentResolver).registerOutputStream(target, template)
        assertEquals("QualeVio-模板.csv", answer(target).getStringExtra(Intent.EXTRA_TITLE))
        waitFor("文件已保存")
        assertTrue(template.toString().startsWith("word,meaning,example,pos\n"))
        importCsv("词表")
        select("词书", "词表")
        click("生成文件")
        click("预览")
        val view = started()
        // The preview is a chooser around ACTION_VIEW on a FileProvider Uri with the PDF type and
        // a read grant.
        assertEquals(listOf(Intent.ACTION_VIEW, "com.qualevio.android.files", "application/pdf"), listOf(view.action, view.data!!.authority, view.type))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        click("分享")
        val share = started()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.qualevio.android.files", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        click("打印")
        // Printing leaves no UI trace to wait for, so the PrintManager log tag is polled instead.
        compose.waitUntil(20_000) { compose.waitForIdle(); ShadowLog.getLogsForTag("PrintManager").isNotEmpty() }
        click("下载")
        val saved = ByteArrayOutputStream()
        // A fresh buffer is registered for the same Uri so that only the PDF save is captured.
        shadowOf(context.contentResolver).registerOutputStream(target, saved)
        assertTrue(answer(target).getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".pdf"))
        compose.waitUntil(20_000) { saved.toString().startsWith("%PDF") }
        // Resetting learning data removes the generated file, so the next preview reports it
        // missing.
        api("/profile/reset-learning", "POST", json("confirmation" to "RESET"))
        click("预览")
        waitFor("文件不存在")
        // Draining the queue proves that no chooser was opened for the missing file.
        activity.onActivity { a -> assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER }) }
    }
}
