package com.qualevio.android.data

import android.content.Context

/**
 * Session cookies and the app's saved state, in one private preferences file that the activity and
 * the listening service both open. Writes are committed at once, so a value saved just before a
 * request is still there if the process stops.
 */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("session-vault", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    fun clear() { preferences.edit().clear().commit() }
}
