package com.daldetro.agentbridge.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import com.daldetro.agentbridge.R

/**
 * One place for every channel and notification the app posts.
 *
 * Three channels, because they mean three different things:
 *   - BRIDGE  low importance: the foreground service.
 *   - CALL    high importance, ringtone sound + vibration: "your agent is calling YOU".
 *   - ALERT   high importance: guard tripped, watchdog died and was revived.
 *
 * The call channel is the load-bearing one. If it arrives as a quiet heads-up
 * nobody will answer it. So: IMPORTANCE_HIGH, the ringtone sound, an explicit
 * vibration pattern, DND bypass and public lockscreen visibility.
 */
object Notifications {

    /**
     * Channel settings such as importance, sound and vibration are fixed by the system once a
     * channel exists. Changing them here under the same ID has no effect on devices that already
     * created it, so a behaviour change needs a new ID.
     */
    const val CHANNEL_BRIDGE = "bridge_service"
    const val CHANNEL_CALL = "agent_calls"
    const val CHANNEL_ALERT = "guard_alerts"

    /**
     * Each kind of notification has its own ID. Posting again with the same ID replaces the
     * earlier notification instead of adding another.
     */
    const val ID_BRIDGE = 1001
    const val ID_CALL = 1002
    const val ID_ALERT = 1003

    fun createChannels(context: Context) {
        // Without a NotificationManager no channel is created, and the method returns quietly.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_BRIDGE,
                context.getString(R.string.channel_bridge_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.channel_bridge_desc)
                setShowBadge(false)
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CALL,
                context.getString(R.string.channel_call_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_call_desc)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        // Ring like a phone call, not like an ordinary notification.
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
                // The first value is the delay before vibrating, then the values alternate on and
                // off: 0 ms wait, 700 on, 700 off, 700 on, 700 off, 2.8 s in total.
                vibrationPattern = longArrayOf(0, 700, 700, 700, 700)
                // DND bypass only takes effect if the user has allowed it for the app.
                setBypassDnd(true)
                // The full content shows on the lock screen, so a call can be seen without
                // unlocking.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERT,
                context.getString(R.string.channel_alert_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_alert_desc)
            }
        )
    }

    /**
     * Any failure is swallowed here, so callers never need their own try around posting.
     */
    fun notify(context: Context, id: Int, notification: Notification) {
        try {
            context.getSystemService(NotificationManager::class.java)?.notify(id, notification)
        } catch (_: Throwable) {
            // Posting failed; nothing to do from here.
        }
    }

    fun cancel(context: Context, id: Int) {
        try {
            context.getSystemService(NotificationManager::class.java)?.cancel(id)
        } catch (_: Throwable) {}
    }

    /** A plain alert for guard trips / watchdog revivals. */
    fun alert(context: Context, title: String, text: String) {
        // Every alert uses ID_ALERT, so a new alert replaces the previous one rather than
        // stacking. Only the latest guard trip or revival stays visible.
        val n = Notification.Builder(context, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        notify(context, ID_ALERT, n)
    }
}
