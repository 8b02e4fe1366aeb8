/*
 * Drives the daily study reminder. schedule sets or clears an inexact daily alarm that broadcasts
 * to ReminderReceiver. test posts one notification on the "study" channel right away and reports
 * whether notifications are enabled. Both use request code 42, but one is a broadcast
 * PendingIntent and the other an activity one, so they stay distinct.
 */
package com.qualevio.android.media

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.qualevio.android.R

object Reminders {
    fun schedule(context: Context, enabled: Boolean) {
        // The same request code and intent give back the same PendingIntent on each call, so the
        // cancel below clears any alarm set earlier.
        val pendingIntent = PendingIntent.getBroadcast(context, 42, Intent(context, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        alarmManager.cancel(pendingIntent)
        // The first alarm fires about a day from now and then roughly daily, since inexact alarms
        // may be shifted by the system.
        if (enabled) alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent)
    }

    fun test(context: Context): Boolean {
        // On Android 13 and later, without POST_NOTIFICATIONS granted, this returns false and
        // posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating the channel again with the same id does not add a second one, so repeated tests
        // are harmless.
        manager.createNotificationChannel(NotificationChannel("study", "学习提醒", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(context, 42, context.packageManager.getLaunchIntentForPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
        manager.notify(42, NotificationCompat.Builder(context, "study").setSmallIcon(R.drawable.ic_notification).setContentTitle("每天一点，积累更多").setContentText("今天的单词，等你来巩固。").setAutoCancel(true).setContentIntent(pi).build())
        // notify has already run, so false here means notifications are turned off for the app.
        return manager.areNotificationsEnabled()
    }
}
