/*
 * Logs in as a learner, then resets session state and reloads the dashboard before routing home.
 */
package com.qualevio.android

import com.qualevio.android.data.json
import com.qualevio.android.data.text

internal suspend fun SwiftViewModel.signInWith(name: String, password: String) {
    require(name.length in 3..40) { "账号为3–40位字母、数字或下划线" }
    require(password.length >= 8) { "密码至少8个字符" }
    val response = api.request("/auth/login", "POST", json("username" to name, "password" to password, "audience" to "learner"))
    // Ids are compared before user is replaced, so feedback state resets only when a different
    // account signs in.
    if (response.text("id") != user.text("id")) {
        feedbackDraft = ""
        feedbackType = "使用问题"
        feedback = emptyList()
    }
    user = response
    saveState("closure-ticket", null)
    closureTicket = ""
    stack.clear()
    // A stored pending rating is kept only when pending-owner matches the new user id.
    if (savedState("pending-owner") != user.text("id")) saveState("pending-rating", null)
    loadDashboard()
    route = "home"
}
