package com.qualevio.android.data

object Rules {
    /** Rows shown on one page of a paged list. */
    const val PAGE_SIZE = 20

    /** An age range such as "14-17" or "18+" passes when its lower bound is at least 14. */
    fun validAge(age: String): Boolean = (age.takeWhile(Char::isDigit).toIntOrNull() ?: 0) >= 14

    /** Null when the password is acceptable, otherwise the message shown to the user. */
    fun passwordError(password: String): String? = if (password.length < 8) "密码至少8个字符" else null

    /** Clamps a 1-based page to the pages that count rows fill, keeping at least page 1. */
    fun safePage(page: Int, count: Int): Int = page.coerceIn(1, maxOf(1, (count + PAGE_SIZE - 1) / PAGE_SIZE))
}
