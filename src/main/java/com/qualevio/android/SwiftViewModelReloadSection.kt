/*
 * Refreshes the data behind the screen named by active by calling api.request on that screen's
 * endpoints and storing the parsed results in SwiftViewModel properties. Several screens only call
 * loadDashboard. Only the listen branch compares revision with generation, so a round that arrives
 * after a newer reload has started is dropped.
 */
package com.qualevio.android

import com.qualevio.android.data.Rules
import com.qualevio.android.data.encoded
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text

internal suspend fun SwiftViewModel.reloadSection(active: String, revision: Int) {
    when (active) {
        "home", "center", "stats", "profile", "settings" -> loadDashboard()
        "account" -> {
            // A session restored at start never opened the login routes, so the consent record's labels load here.
            if (authOptions.length() == 0) setAuthOptions(api.request("/auth/options"))
            val payload = api.request("/profile/registration-consent")
            consent = payload.objectAt("record")
        }
        "member" -> {
            loadDashboard()
            val rows = api.request("/orders")
            orders = rows.rows("items")
            content = api.request("/orders/membership-history")
        }
        "help" -> {
            val rows = api.request("/feedback")
            feedback = rows.rows("items")
        }
        "books" -> loadDashboard()
        "tools" -> {
            val exportRows = api.request("/exports")
            files = exportRows.rows("items")
            val backupRows = api.request("/backups")
            backups = backupRows.rows("items")
        }
        "weak" -> {
            loadWeak()
            // After loadWeak, weakPage is recomputed by Rules.safePage against the freshly
            // filtered list size.
            weakPage = Rules.safePage(weakPage, weakFiltered.size)
        }
        "book" -> loadBook()
        "closure" -> checkClosure()
        "adventure" -> adventureState = api.request("/adventure")
        "listen" -> {
            // With no book chosen nothing is fetched, but listeningLoaded is still set to true.
            if (listeningBook.isBlank()) { listeningLoaded = true; return }
            val round = api.request("/listening/round?book=${encoded(listeningBook)}")
            // Ignore results that arrive after a newer reload has started.
            if (revision != generation) return
            listen = round
            listeningLoaded = true
            // indexOfFirst gives -1 when no word id equals currentWord, and coerceAtLeast turns
            // that into 0, the first word.
            listenIndex = round.rows("words").indexOfFirst { it.text("id") == round.text("currentWord") }.coerceAtLeast(0)
            // A round with no words leaves listeningStartRequest unchanged.
            if (round.rows("words").isNotEmpty()) listeningStartRequest = revision
        }
        "login", "register", "reset", "forgot" -> {
            val options = api.request("/auth/options")
            setAuthOptions(options)
        }
    }
}
