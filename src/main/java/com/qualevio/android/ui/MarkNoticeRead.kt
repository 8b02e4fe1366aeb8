/*
 * Posts to the read endpoint built from the notice's id, then reloads the dashboard only after
 * that suspended request returns.
 */
package com.qualevio.android.ui

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.json
import com.qualevio.android.data.text
import org.json.JSONObject

suspend fun SwiftViewModel.markNoticeRead(item: JSONObject) {
    api.request("/profile/notices/${item.text("id")}/read", "POST", json())
    loadDashboard()
}
