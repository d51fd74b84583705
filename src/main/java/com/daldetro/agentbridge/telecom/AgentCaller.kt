package com.daldetro.agentbridge.telecom

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.daldetro.agentbridge.R
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.notify.Notifications
import com.daldetro.agentbridge.permissions.Permissions

/**
 * Rings the phone as an incoming call from the agent: a call notification on
 * [Notifications.CHANNEL_CALL] that takes the screen over the lock screen ([CallActivity]),
 * with answer and decline, holding call audio focus while it rings.
 */
object AgentCaller {
    private const val RING_MS = 60_000L
    private var focus: AudioFocusRequest? = null

    fun ring(context: Context, reason: String): OpResult {
        if (!Permissions.canPostNotifications(context)) {
            return OpResult.Unsupported(
                "Notifications are off for this app, so the call cannot ring.",
                "Setup → Notifications",
            )
        }
        val text = reason.ifBlank { "Your agent wants to talk." }
        fun open(code: Int, action: String?) = PendingIntent.getActivity(
            context, code, CallActivity.intent(context, text, action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, Notifications.CHANNEL_CALL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Your agent is calling")
            .setContentText(text)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setTimeoutAfter(RING_MS)
            .setFullScreenIntent(open(0, null), true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val agent = Person.Builder().setName("Agent").setImportant(true).build()
            builder.setStyle(
                Notification.CallStyle.forIncomingCall(agent, open(2, CallActivity.ACTION_DECLINE), open(1, CallActivity.ACTION_ANSWER))
            )
        } else {
            builder.addAction(Notification.Action.Builder(null, "Decline", open(2, CallActivity.ACTION_DECLINE)).build())
                .addAction(Notification.Action.Builder(null, "Answer", open(1, CallActivity.ACTION_ANSWER)).build())
        }
        Notifications.notify(context, Notifications.ID_CALL, builder.build())
        takeFocus(context)

        if (!Permissions.canUseFullScreenIntent(context)) {
            return OpResult.Partial(
                done = "the call is ringing",
                missing = "it shows as a banner instead of taking over the screen",
                enableUi = "Setup → Full-screen notifications",
            )
        }
        return OpResult.Ok
    }

    /** Stops the ringing call: removes the notification and gives the audio focus back. */
    fun hangUp(context: Context) {
        Notifications.cancel(context, Notifications.ID_CALL)
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        synchronized(this) { focus?.let { audio.abandonAudioFocusRequest(it) }; focus = null }
    }

    private fun takeFocus(context: Context) {
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        synchronized(this) { focus = request }
        audio.requestAudioFocus(request)
    }
}
