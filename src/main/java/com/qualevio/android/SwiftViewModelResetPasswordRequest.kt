/*
 * Validates the reset token and new password, posts them to /auth/reset, then routes to login with
 * a confirmation message.
 */
package com.qualevio.android

import com.qualevio.android.data.Rules
import com.qualevio.android.data.json

internal suspend fun SwiftViewModel.resetPasswordRequest(token: String, password: String) {
    require(token.isNotBlank()) { "请填写找回邮件中的重置链接或令牌" }
    require(Rules.passwordError(password) == null) { Rules.passwordError(password) ?: "" }
    api.request("/auth/reset", "POST", json("token" to token, "password" to password))
    route = "login"
    message = "密码已重置，请登录"
}
