package com.qualevio.android

import android.util.Patterns
import com.qualevio.android.data.Rules
import com.qualevio.android.data.json
import com.qualevio.android.data.text
import org.json.JSONObject
import java.util.UUID

class SwiftViewModel {
  fun register(name: String, email: String, password: String, direction: String, age: String, accepted: Boolean) = action {
    if (!Rules.validAge(age) || !accepted) throw IllegalArgumentException("请确认年满14周岁并阅读、同意协议")
    if (!Regex("[A-Za-z0-9_]{3,40}").matches(name)) throw IllegalArgumentException("账号为3–40位字母、数字或下划线")
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw IllegalArgumentException("请输入有效的邮箱地址")
    Rules.passwordError(password)?.let { throw IllegalArgumentException(it) }
    if (direction.isBlank()) throw IllegalArgumentException("请选择一项学习方向")
    // "accepted" is sent as true because a false value was already rejected above.
    user = api.request("/auth/register", "POST", json("username" to name, "email" to email,
      "password" to password, "identity" to direction, "ageRange" to age, "accepted" to true,
      "termsVersion" to "1.1", "privacyVersion" to "1.1")) as JSONObject
    // Clears feedback left by any earlier account before this user's dashboard loads.
    feedbackDraft = ""; feedbackType = "使用问题"; feedback = emptyList()
    loadDashboard()
    route = "home"; stack.clear()
  }

  fun forgot(email: String) = action {
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw IllegalArgumentException("请输入有效的邮箱地址")
    message = (api.request("/auth/forgot", "POST", json("email" to email)) as JSONObject).text("message")
  }

  fun password(old: String, new: String) = action {
    if (old.isBlank()) throw IllegalArgumentException("请输入原密码")
    Rules.passwordError(new)?.let { throw IllegalArgumentException(it) }
    api.request("/profile/password", "POST", json("oldPassword" to old, "newPassword" to new))
    // Runs only after the request returns without throwing, so a rejected change keeps the current
    // session.
    api.clearSession()
    user = JSONObject(); route = "login"; dialog = ""; message = "密码已修改，请重新登录"
  }

  fun closeAccount(password: String) = action {
    if (password.isBlank()) throw IllegalArgumentException("请输入当前密码确认")
    // Two UUID strings joined make a 72-character ticket (36 + 36).
    closureTicket = UUID.randomUUID().toString() + UUID.randomUUID()
    // Saved before the request, so the ticket is already stored if the request throws or the
    // process stops before a reply.
    saveState("closure-ticket", closureTicket)
    content = api.request("/auth/close-account", "POST", json("password" to password, "ticket" to closureTicket)) as JSONObject
    api.clearSession(); vault.clear()
    // The ticket is written again after the local data has been cleared
    saveState("closure-ticket", closureTicket)
    user = JSONObject(); dashboard = JSONObject(); stack.clear(); dialog = ""
    route = "closure"; checkClosure()
  }
}
