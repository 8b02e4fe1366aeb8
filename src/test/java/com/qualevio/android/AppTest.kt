package com.qualevio.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualevio.android.data.ApiClient
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Drives MainActivity against the server stand-in, the way a person does: the app is pointed at the stand-in
 *  through its own saved connection setting, then started; tests find texts, tap and type. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: ActivityScenario<MainActivity>

    /** A new account's name; its password is PASSWORD and its email "<name>@example.com". */
    fun newName() = "u" + System.nanoTime().toString(36)

    /** Saves the stand-in's address as the app's connection setting, optionally creates and signs in an account
     *  through the app's own ApiClient (its cookies stay in the vault), and starts MainActivity. */
    fun start(account: String? = null) {
        // A 64-bit phone, as the test JVM's process is: the offline voice picks its engine package by ABI.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        SessionVault(context).apply { put("api-base", StandIn.origin + "/api"); put("media-base", StandIn.origin) }
        if (account != null) register(account)
        activity = ActivityScenario.launch(MainActivity::class.java)
        waitFor(if (account == null) "登录" else "今日学习")
    }

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring)).onFirst()
    }

    fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = waitFor(text).tap()

    /** Opens a bottom tab, then the entry with this text on it when one is given. */
    fun open(tab: String, entry: String? = null) {
        compose.onNodeWithTag("bottom-tab-$tab").performClick()
        compose.waitForIdle()
        entry?.let { click(it) }
    }

    /** Taps through the node's click action: a node scrolled just into view may sit under the floating bottom bar or a notice. */
    fun SemanticsNodeInteraction.tap() = apply { scrolled(); performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }

    fun type(label: String, value: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().scrolled().performTextReplacement(value)
    }

    /** Registers an account on the stand-in through the app's own client; its session stays in the vault. */
    fun register(name: String, identity: String = "college", age: String = "18+") = api("/auth/register", "POST", json("username" to name,
        "email" to "$name@example.com", "password" to PASSWORD, "identity" to identity, "ageRange" to age,
        "accepted" to true, "termsVersion" to "1.1", "privacyVersion" to "1.1"))

    /** A request to the stand-in through the app's own client with the signed-in account's saved cookies (seeding, checks). */
    fun api(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        runBlocking { ApiClient(SessionVault(context), StandIn.origin).request(path, method, body) }

    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    companion object {
        const val PASSWORD = "secret123"
    }
}
