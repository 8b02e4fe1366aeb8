package com.qualevio.android.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the daily alarm set by Reminders.schedule; posts the same study reminder as Reminders.test.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Reminders.test(context)
    }
}
