package com.qualevio.android.ui

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.json
import com.qualevio.android.data.text
import org.json.JSONObject

private suspend fun markNoticeRead(vm: SwiftViewModel, n: JSONObject) {
    // The dashboard reloads only after the POST returns, so it shows the read state.
    vm.api.request("/profile/notices/${n.text("id")}/read", "POST", json())
    vm.loadDashboard()
}
