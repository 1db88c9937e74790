/*
 * Shows and clears a single ongoing "mission running" notification whose STOP button sends
 * ACTION_EMERGENCY_STOP to AutonomousAccessibilityService. Constructing the class registers the
 * channel, showRunning builds and posts the notification, and dismiss removes it. Both use the
 * fixed NOTIFICATION_ID, so there is only ever one instance to replace or cancel.
 */
package com.dorvetia.controller.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dorvetia.controller.service.AutonomousAccessibilityService

class MissionNotificationManager(private val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The channel must exist before anything posts on CHANNEL_ID; registering an existing ID again
     * only updates its name and description.
     */
    init {
        createNotificationChannel()
    }

    fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Status of active autonomous missions and emergency stop button"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun buildRunningNotification(prompt: String): Notification {
        val stopIntent = Intent(context, AutonomousAccessibilityService::class.java).apply {
            action = ACTION_EMERGENCY_STOP
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means every build updates the same
        // PendingIntent instead of creating another.
        val stopPendingIntent = PendingIntent.getService(
            context,
            REQUEST_CODE_STOP,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Mission Running")
            .setContentText(prompt.ifBlank { "Autonomous mission active..." })
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP", stopPendingIntent)
            .build()
    }

    fun showRunning(prompt: String) {
        try {
            val notification = buildRunningNotification(prompt)
            // Reusing NOTIFICATION_ID makes a second call replace the first notification's text
            // rather than add a new one.
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w("MissionNotification", "POST_NOTIFICATIONS permission not granted, skipping notification", e)
        } catch (e: Exception) {
            Log.w("MissionNotification", "Failed to display running notification", e)
        }
    }

    fun dismiss() {
        try {
            // Cancelling when nothing is shown has no effect.
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.w("MissionNotification", "Failed to dismiss notification", e)
        }
    }

    companion object {
        const val CHANNEL_ID = "whiteline_mission_channel"
        const val CHANNEL_NAME = "Mission Controller"
        const val NOTIFICATION_ID = 1001
        const val ACTION_EMERGENCY_STOP = "com.dorvetia.controller.ACTION_EMERGENCY_STOP"
        const val REQUEST_CODE_STOP = 2001
    }
}
