package com.qualevio.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 1–4, 7, 8 and 28: register, sign in, forgot and reset, log out, the connection setting, a restart. */
class AuthTest : AppTest() {
    /** An account that exists on the stand-in while the app is signed out. */
    private fun account() = newName().also { name -> register(name, "daily", "14-17"); api("/auth/logout", "POST", json()) }

    private fun signIn(name: String, password: String) { type("账号", name); type("密码", password); compose.onNodeWithTag("login-submit").performClick() }

    @Test fun register() {
        start()
        click("注册新账号")
        click("查看用户协议")
        waitFor("本页是用户协议", substring = true)
        // Closes the agreement view so the form underneath can be typed into.
        compose.onNodeWithContentDescription("关闭").performClick()
        val name = newName()
        type("账号（3–40位字母、数字或下划线）", name)
        type("邮箱", "$name@example.com")
        type("密码（至少8个字符）", "short")
        compose.onNodeWithContentDescription("学习方向").performScrollTo().performClick(); click("大学四六级")
        compose.onNodeWithContentDescription("年龄段").performScrollTo().performClick(); click("18岁及以上")
        compose.onNodeWithContentDescription("我已年满14周岁，并阅读、同意《用户协议》《隐私政策》").performScrollTo().performClick()
        compose.onNodeWithTag("register-submit").performScrollTo().performClick()
        // The same name succeeds on the second submit once the password is long enough.
        waitFor("密码至少8个字符")
        click("关闭") // the error notice, which would cover the button
        type("密码（至少8个字符）", PASSWORD)
        compose.onNodeWithTag("register-submit").performScrollTo().performClick()
        waitFor("今日学习")
    }

    @Test fun signInRefusesWrongPassword() {
        val name = account()
        start()
        signIn(name, "wrong-password")
        waitFor("账号或密码错误")
        signIn(name, PASSWORD)
        waitFor("今日学习")
    }

    @Test fun forgotMailsToken() {
        val name = account()
        start()
        click("忘记密码")
        type("注册邮箱", "not-an-email")
        click("发送重置邮件")
        waitFor("请输入有效的邮箱地址")
        type("注册邮箱", "$name@example.com")
        click("发送重置邮件")
        waitFor("如果该邮箱已注册", substring = true)
        assertEquals(32, StandIn.resetToken("$name@example.com").length)
    }

    @Test fun resetWithMailedToken() {
        val name = account()
        start()
        // The reset mail is requested through the API, not the screen, so this test starts at the
        // token form.
        api("/auth/forgot", "POST", json("email" to "$name@example.com"))
        click("忘记密码"); click("已有令牌，设置新密码")
        type("重置链接或令牌", StandIn.resetToken("$name@example.com"))
        type("新密码（至少8个字符）", "short")
        click("重置密码")
        waitFor("密码至少8个字符")
        type("新密码（至少8个字符）", "another123")
        click("重置密码")
        // A successful reset lands on the login page instead of signing in.
        waitFor("欢迎回来")
        signIn(name, "another123")
        waitFor("今日学习")
    }

    @Test fun logout() {
        start(newName())
        open("center")
        compose.onNodeWithTag("center-logout").performScrollTo().performClick()
        waitFor("退出后，可重新登录继续学习。")
        compose.onAllNodes(hasText("退出登录")).onLast().performClick() // the sheet's, above the screen's
        waitFor("欢迎回来")
        // Logging out removes the cookie entry that the vault keys by the server's host and port.
        assertNull(SessionVault(context).get("cookies:" + URI(StandIn.origin).authority))
    }

    @Test fun connectionSetting() {
        val name = account()
        start()
        click("连接设置")
        type("API服务地址", "http://localhost:1")
        click("保存连接设置")
        waitFor("正式版本仅允许HTTPS服务地址")
        // The same server under another host name, so the saved setting visibly differs from the
        // one start wrote.
        val other = StandIn.origin.replace("localhost", "127.0.0.1")
        type("API服务地址", other)
        type("音频资源地址", other)
        click("保存连接设置")
        gone("保存连接设置")
        // The API address gets /api appended; the media address is saved as typed.
        assertEquals("$other/api", SessionVault(context).get("api-base"))
        assertEquals(other, SessionVault(context).get("media-base"))
        signIn(name, PASSWORD)
        waitFor("今日学习")
    }

    @Test fun staysSignedInAcrossRestart() {
        start(newName())
        // Covers both an activity recreation and a full close and relaunch; in each case the saved
        // session skips the login page.
        activity.recreate()
        waitFor("今日学习")
        activity.close()
        activity = ActivityScenario.launch(MainActivity::class.java)
        waitFor("今日学习")
    }
}
