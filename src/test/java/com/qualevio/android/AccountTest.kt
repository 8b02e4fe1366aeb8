package com.qualevio.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 5 and 6 on the account screen: change the password, close the account. */
class AccountTest : AppTest() {
    private fun openAccount() {
        open("center", "账号管理")
        waitFor("注册同意记录")
    }

    @Test fun changePasswordThenSignIn() {
        val name = newName()
        start(name)
        openAccount()
        // A restored session never opens the login page, yet the consent record shows the option labels.
        waitFor("学习方向：大学四六级 · 年龄段：18岁及以上")
        type("原密码", PASSWORD)
        type("新密码（至少8个字符）", "short")
        compose.onNodeWithTag("password-submit").performScrollTo().performClick()
        waitFor("密码至少8个字符")
        type("新密码（至少8个字符）", "changed123")
        compose.onNodeWithTag("password-submit").performScrollTo().performClick()
        waitFor("欢迎回来")
        type("账号", name); type("密码", "changed123")
        compose.onNodeWithTag("login-submit").performClick()
        waitFor("今日学习")
    }

    @Test fun closeAccountFollowsProgress() {
        start(newName())
        // An unpaid order makes the stand-in fail the first cleanup run.
        api("/orders", "POST", json("channel" to "wechat"))
        openAccount()
        // Scrolled to the end, where the column's bottom padding lifts the button above the navigation bar.
        compose.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        compose.onNodeWithTag("account-close").performClick()
        type("输入当前密码确认", PASSWORD)
        click("确认注销")
        waitFor("注销清理暂未完成，请稍后重试或联系支持。")
        // The saved ticket brings the progress back after a restart.
        activity.recreate()
        waitFor("注销清理暂未完成，请稍后重试或联系支持。")
        click("重试清理")
        gone("重试清理")
        val done = "注销已完成，相关数据已清理。"
        repeat(5) { if (compose.onAllNodes(hasText(done)).fetchSemanticsNodes().isEmpty()) { click("刷新状态"); Thread.sleep(500) } }
        waitFor(done)
        assertNull(SessionVault(context).get("closure-ticket"))
    }
}
