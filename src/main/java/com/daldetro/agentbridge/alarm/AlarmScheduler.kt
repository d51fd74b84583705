package com.daldetro.agentbridge.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.permissions.Permissions
import java.util.Calendar

/** Schedules the alarm guard: an exact alarm at the next hour:minute, fired into [AlarmReceiver]. */
object AlarmScheduler {

    fun schedule(context: Context, hour: Int, minute: Int) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val at = nextOccurrence(hour, minute, System.currentTimeMillis())
        // Without the exact-alarm grant the system may fire it late, but it still fires.
        if (Permissions.canScheduleExactAlarms(context)) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context))
        }
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pending(context))
    }

    fun rescheduleIfEnabled(context: Context) {
        val state = context.container.store.state.value
        if (state.alarmGuardEnabled) schedule(context, state.alarmHour, state.alarmMinute)
    }

    /** The first hour:minute strictly after [nowMs], today or tomorrow. */
    fun nextOccurrence(hour: Int, minute: Int, nowMs: Long): Long {
        val at = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (at.timeInMillis <= nowMs) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }

    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, AlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
