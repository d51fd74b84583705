/*
 * Runs as a foreground service that polls shared guard state until it is destroyed. Each pass
 * clears a timed app block whose deadline has passed and bounces any blocked package found in the
 * foreground. It also pulls a held volume stream back to its level and refreshes the ongoing
 * notification. The notification is posted before the bridge starts and the loop launches, and
 * onDestroy stops the bridge and then cancels the scope. Each pass returns its next sleep: the
 * short interval only while a block is live and the screen is on.
 */
package com.daldetro.agentbridge.monitor

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.daldetro.agentbridge.R
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.data.GuardState
import com.daldetro.agentbridge.notify.Notifications
import com.daldetro.agentbridge.ui.MainActivity
import com.daldetro.agentbridge.volume.VolumeController
import com.daldetro.agentbridge.volume.label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * The foreground service that keeps the bridge alive and runs the monitoring
 * loop: app-block expiry and enforcement, and volume reassertion.
 */
class BridgeService : Service() {

    companion object {
        private const val TAG = "BridgeService"
        private const val ACTIVE_POLL_MS = 350L   // while an app block is live
        private const val IDLE_POLL_MS = 2000L    // otherwise

        /**
         * Failures from startForegroundService, such as a start the platform refuses while the app
         * is in the background, are logged rather than rethrown, so callers can invoke this at any
         * time.
         */
        fun ensureRunning(context: Context) {
            val intent = Intent(context, BridgeService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "could not start the bridge service now", t)
            }
        }
    }

    /**
     * SupervisorJob keeps a failure in one child from cancelling the scope, and onDestroy cancels
     * the whole scope to end the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var monitor: ForegroundAppMonitor
    private lateinit var volume: VolumeController
    /**
     * Holds the last text posted so that an unchanged summary is not re-sent to the notification
     * manager.
     */
    private var lastNotificationText: String? = null

    override fun onCreate() {
        super.onCreate()
        monitor = container.foregroundMonitor
        volume = VolumeController(this)
        // Entering the foreground comes first in onCreate, ahead of the bridge and the loop,
        // because a service started with startForegroundService must call startForeground
        // promptly.
        startForegroundCompat(buildNotification("Starting up"))
        container.bridge.start()
        scope.launch { loop() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and the loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        container.bridge.stop()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun loop() {
        val store = container.store
        val log = container.eventLog
        val power = getSystemService(PowerManager::class.java)
        while (coroutineContext.isActive) {
            val state = store.state.value
            val now = System.currentTimeMillis()

            // Expire an app block whose window has run out.
            val pollMs = if (state.blockedPackages.isNotEmpty() && state.blockUntilEpochMs in 1..now) {
                store.update { it.copy(blockedPackages = emptySet(), blockUntilEpochMs = 0L) }
                log.record("block_expired", "block window ended")
                // Clears the cached foreground package so a stale name is not carried into a later
                // block.
                monitor.forget()
                IDLE_POLL_MS
            } else {
                checkBlockedApp(state, now, power)
            }

            // Volume reassertion.
            state.volumeLockStream?.let { stream ->
                if (volume.reassertIfDrifted(stream, state.volumeLockLevel)) {
                    log.record("volume_reasserted", "${stream.label} pulled back to ${state.volumeLockLevel}")
                }
            }

            refreshNotification(state, now)
            // Sleeps 350 ms while a block is being enforced with the screen on, and 2000 ms in
            // every other case.
            delay(pollMs)
        }
    }

    /** Detect a blocked app in the foreground and bounce it. Returns the poll interval to use next. */
    private suspend fun checkBlockedApp(state: GuardState, now: Long, power: PowerManager?): Long {
        if (!state.appBlockActive(now)) return IDLE_POLL_MS
        if (power != null && !power.isInteractive) return IDLE_POLL_MS // screen off
        // An unknown package keeps the fast rate, so the next pass checks again soon.
        val pkg = monitor.currentForegroundPackage() ?: return ACTIVE_POLL_MS
        // The app's own package is never bounced.
        if (pkg == packageName) return ACTIVE_POLL_MS
        if (pkg in state.blockedPackages) {
            // Runs on every 350 ms pass for as long as the blocked app stays in front.
            container.enforcer().onBlockedAppForeground(pkg)
        }
        return ACTIVE_POLL_MS
    }

    private fun refreshNotification(state: GuardState, now: Long) {
        val text = summarise(state, now)
        if (text == lastNotificationText) return
        lastNotificationText = text
        Notifications.notify(this, Notifications.ID_BRIDGE, buildNotification(text))
    }

    private fun summarise(state: GuardState, now: Long): String {
        val parts = mutableListOf<String>()
        if (state.appBlockActive(now)) {
            // Integer division truncates the minutes, so 90,000 ms left shows as 1m. The coercion
            // keeps a deadline already in the past from showing a negative count.
            val minutes = ((state.blockUntilEpochMs - now) / 60000L).coerceAtLeast(0)
            parts += "${state.blockedPackages.size} app(s) blocked for ${minutes}m"
        }
        if (state.powerGuardArmed) parts += "power guard armed"
        state.volumeLockStream?.let { parts += "${it.label} volume held" }
        return if (parts.isEmpty()) "Idle — no guards active" else parts.joinToString(" · ")
    }

    private fun buildNotification(text: String): Notification {
        val open = Intent(this, MainActivity::class.java)
        // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild reuses one PendingIntent.
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, Notifications.CHANNEL_BRIDGE)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Agent Bridge")
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun startForegroundCompat(notification: Notification) {
        try {
            // From API 34 onward a foreground service type must be passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    Notifications.ID_BRIDGE, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(Notifications.ID_BRIDGE, notification)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "could not enter the foreground", t)
            // Stops the service if it cannot enter the foreground, rather than leaving it running
            // in the background.
            stopSelf()
        }
    }
}
