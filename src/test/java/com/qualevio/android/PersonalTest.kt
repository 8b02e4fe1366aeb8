package com.qualevio.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import com.qualevio.android.data.ApiClient
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.media.Reminders
import com.qualevio.android.ui.names
import com.qualevio.android.ui.navigationRoot
import com.qualevio.android.ui.roots
import com.qualevio.android.ui.showsBottomNavigation
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Profile, learning settings and the daily reminder, the learning record, appearance, reset learning and navigation. */
class PersonalTest : AppTest() {
    /**
     * This is a getter, so each use makes a new shadow that lists the alarms scheduled at that
     * moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = context.getSystemService(NotificationManager::class.java)
    /**
     * It returns the title of each posted notification, in order, so tests can compare the result
     * with a literal list.
     */
    private fun posted() = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** The app's own client on the saved session: what the stand-in now holds, or data made for the test. */
    private fun <T> server(block: suspend ApiClient.() -> T) = runBlocking { ApiClient(SessionVault(context), StandIn.origin).block() }
    /**
     * The node is scrolled into view before the click because it may lie below the fold, and the
     * wait for idle lets the next assertion see the recomposed screen.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick().also { compose.waitForIdle() }
    private fun systemBack() = activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }
    private fun lightBars(): Boolean {
        var light = false
        // onActivity runs the block on the main thread before it returns, so light is set by the
        // time it is read.
        activity.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test fun profileEditAndAvatar() {
        start(newName())
        open("center", "编辑资料")
        // A name of only whitespace must leave saving disabled, just like an empty name.
        type("显示名称", " ")
        compose.onNodeWithTag("profile-save").assertIsNotEnabled()
        type("显示名称", "小明")
        tap("profile-save"); waitFor("资料已保存")
        val picture = Uri.parse("content://com.qualevio.android.test/me.png")
        // Every open of this URI gets a fresh 8×8 RGB PNG, so the app reads an image it can
        // actually decode.
        shadowOf(context.contentResolver).registerInputStreamSupplier(picture) {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray().inputStream()
        }
        click("更换头像")
        activity.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            // The avatar button must launch a document picker; handing back RESULT_OK with the URI
            // plays the part of the user choosing the file.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picture))
        }
        waitFor("头像已更新")
        // The upload and reload are asynchronous, so the test polls for up to 20 s until an image
        // node described as 头像 exists.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
        val user = server { request("/dashboard") }.objectAt("user")
        assertEquals("小明", user.text("display_name"))
        // One upload raises avatar_version from its start to 1.
        assertEquals(1, user.number("avatar_version"))
    }

    @Test fun settingsAndDailyReminder() {
        start(newName())
        open("center", "学习设置")
        // A quota of 0 is refused with the 1–200 range message, and the valid value 30 is then
        // saved and confirmed on the server.
        type("每日新词计划", "0"); tap("settings-save"); waitFor("每日新词为1–200个")
        type("每日新词计划", "30"); tap("settings-save"); waitFor("学习设置已保存")
        assertEquals(30, server { request("/dashboard") }.objectAt("plan").number("dailyQuota"))
        // The permission is granted up front so that enabling skips the permission request;
        // reminderBranches covers the denied path.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap("reminder-enable")
        assertEquals(1, alarms.scheduledAlarms.size)
        // Enabling both schedules exactly one alarm and posts the reminder at once.
        assertEquals(listOf("每天一点，积累更多"), posted())
        notifications.cancelAll()
        // Firing the alarm's PendingIntent and then idling the main looper delivers the broadcast,
        // which must post the same reminder again.
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("每天一点，积累更多"), posted())
        notifications.cancelAll()
        click("发送测试")
        assertEquals(1, posted().size)
        click("关闭提醒")
        // Turning the reminder off must remove the alarm, not just stop the notifications.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun learningRecord() {
        start(newName())
        server {
            // The round is seeded through the API, and two words rated GOOD should show as 2 new
            // words learned on 1 day.
            val round = request("/study/rounds", "POST", json("kind" to "new", "book" to ""))
            round.rows("words").take(2).forEach { request("/study/ratings", "POST", json("roundId" to round.text("roundId"), "wordId" to it.text("id"), "rating" to "GOOD", "mode" to "meaning")) }
        }
        open("center", "学习记录")
        waitFor("连续学习 1 天 · 累计学习 1 天")
        waitFor("新学 2 · 复习 0 · 测验 0")
    }

    @Test fun appearance() {
        start(newName())
        open("center")
        // Each choice opens the appearance menu first and then picks the named entry.
        fun choose(label: String) { compose.onNodeWithContentDescription("切换外观").performClick(); click(label) }
        choose("深色模式"); assertFalse(lightBars())
        choose("浅色模式"); assertTrue(lightBars())
        choose("跟随系统")
        // Following the system is persisted as the string system under the theme key.
        assertEquals("system", SessionVault(context).get("theme"))
    }

    @Test fun resetLearning() {
        start(newName())
        server {
            request("/books", "POST", json("name" to "私人词书一"))
            val round = request("/study/rounds", "POST", json("kind" to "new", "book" to ""))
            request("/study/ratings", "POST", json("roundId" to round.text("roundId"), "wordId" to round.rows("words")[0].text("id"), "rating" to "GOOD", "mode" to "meaning"))
        }
        open("center", "学习设置"); tap("reset-learning")
        type("输入RESET", "reset")
        // The check is case-sensitive: reset leaves the confirm button disabled and only RESET
        // enables it.
        compose.onNodeWithText("确认恢复初始状态").assertIsNotEnabled()
        type("输入RESET", "RESET"); click("确认恢复初始状态")
        waitFor("已恢复初始状态")
        val dashboard = server { request("/dashboard") }
        // A reset must delete the user's own book and set the learned count back to 0.
        assertTrue(dashboard.rows("books").none { it.text("name") == "私人词书一" })
        assertEquals(0, dashboard.objectAt("stats").number("learned"))
    }

    @Test fun navigate() {
        start(newName())
        // Dragging along the bar carries the pill with the finger; letting go opens the tab it lies on.
        fun pill() = compose.onNodeWithTag("bottom-glass-selection").fetchSemanticsNode().boundsInRoot.left
        val home = pill()
        // The finger goes down at 10 % of the width and moves 5 × 5 % to 35 % without lifting, so
        // the pill should follow while no tab opens yet.
        compose.onNodeWithTag("bottom-glass-nav").performTouchInput { down(Offset(width / 10f, centerY)); repeat(5) { moveBy(Offset(width / 20f, 0f)) } }
        compose.waitForIdle()
        assertTrue(pill() > home)
        // Lifting the finger opens whichever tab the pill lies on, here the books page.
        compose.onNodeWithTag("bottom-glass-nav").performTouchInput { up() }
        waitFor("官方词书")
        open("center", "学习设置"); waitFor("每日学习提醒")
        compose.onNodeWithContentDescription("返回").performClick(); click("学习记录"); waitFor("学习概览")
        systemBack(); waitFor("编辑资料")
        click("退出登录"); waitFor("退出登录？")
        // System back first dismisses the logout dialog and leaves the user on the same page.
        systemBack(); gone("退出登录？"); waitFor("编辑资料")
        systemBack(); waitFor("官方词书")
        // A book created on the server behind the app's back only appears after a manual refresh.
        server { request("/books", "POST", json("name" to "新的私人词书")) }
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor("新的私人词书")
        systemBack(); waitFor("开始新词学习")
    }

    /** Every page that shows the bottom bar highlights one of its tabs; back walks the stack, then falls to home or login. */
    @Test fun navigationRoots() {
        // Each root must be its own navigation root.
        assertEquals(roots, roots.map { navigationRoot(it) })
        assertTrue(roots.all { it in names })
        // The page name is passed as the failure message, so a page that shows the bar but maps
        // outside roots is named in the report.
        names.keys.filter { showsBottomNavigation(it, false) }.forEach { assertTrue(it, navigationRoot(it) in roots) }
        assertEquals(listOf("home", "books", "center", "center"), listOf("adventure", "book", "settings", "profile").map { navigationRoot(it) })
        // The API base must be stored before SwiftViewModel is constructed.
        SessionVault(context).put("api-base", StandIn.origin + "/api")
        val model = SwiftViewModel(context)
        model.open("forgot"); model.open("forgot"); model.open("reset")
        // The second open of forgot pushes nothing, because it is already the current page, and
        // reset becomes the current route on top of login and forgot.
        assertEquals(listOf("login", "forgot"), model.stack)
        model.back(); model.back(); model.back()
        // More back presses than the stack holds stop at login.
        assertEquals("login", model.route)
        // With a signed-in user and an empty stack, back from stats falls to home instead of
        // login.
        model.user = JSONObject().put("id", "u1"); model.route = "stats"; model.back()
        assertEquals("home", model.route)
    }

    /** "system" follows the device's night mode; an unknown saved value falls back to light. */
    @Test fun themeChoice() {
        // The +night qualifier makes the device report night mode, so the system theme resolves to
        // dark.
        RuntimeEnvironment.setQualifiers("+night")
        SessionVault(context).put("theme", "system")
        start(newName()); assertFalse(lightBars())
        // The activity is closed so the second start builds a new one that reads the new saved
        // theme.
        activity.close()
        SessionVault(context).put("theme", "sepia")
        start(newName()); assertTrue(lightBars())
    }

    /** Without the permission nothing is posted and no alarm is set; scheduling again keeps one alarm; disabled notifications report false. */
    @Test fun reminderBranches() {
        start(newName())
        open("center", "学习设置"); tap("reminder-enable")
        activity.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            // The request the app made is answered with PERMISSION_DENIED, as if the user refused
            // it.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("通知权限未开启，可在系统设置中调整")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Without permission, the test send returns false and posts nothing.
        assertFalse(Reminders.test(context)); assertTrue(posted().isEmpty())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Scheduling twice still leaves a single alarm repeating once a day.
        Reminders.schedule(context, true); Reminders.schedule(context, true)
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().interval)
        // With notifications disabled for the app, the test send reports false even though
        // permission was granted.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertFalse(Reminders.test(context))
    }
}
