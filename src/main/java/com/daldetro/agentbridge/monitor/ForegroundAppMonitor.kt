package com.daldetro.agentbridge.monitor

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Determines which package is currently in the foreground.
 *
 * Scans recent usage-stats events for the latest move to the foreground and
 * falls back to the last package seen or reported when no answer is available.
 */
class ForegroundAppMonitor(context: Context) {

    private val usage = context.getSystemService(UsageStatsManager::class.java)

    /**
     * Written by report() and forget() and read from the monitor loop, possibly on different
     * threads.
     */
    @Volatile
    private var lastKnown: String? = null

    fun currentForegroundPackage(): String? {
        // With no usage service, only reported or earlier values are returned.
        usage ?: return lastKnown
        val now = System.currentTimeMillis()
        return try {
            val events = usage.queryEvents(now - LOOKBACK_MS, now)
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Events arrive oldest first, so the latest foreground move wins. If none fall
                    // inside the window, the previous value stays.
                    lastKnown = event.packageName
                }
            }
            lastKnown
        } catch (t: Throwable) {
            lastKnown
        }
    }

    /** Record a foreground change reported from outside the usage-stats scan. */
    fun report(packageName: String) {
        lastKnown = packageName
    }

    fun forget() {
        lastKnown = null
    }

    private companion object {
        const val LOOKBACK_MS = 10_000L
    }
}
