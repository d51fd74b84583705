package com.daldetro.agentbridge.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.core.CallMe
import com.daldetro.agentbridge.core.SetPowerGuard
import com.daldetro.agentbridge.core.SetVolume
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.getContainer
import com.daldetro.agentbridge.volume.VolumeController

/** The alarm guard fires: arm the power guard, max the alarm volume, call, and set tomorrow's. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val container = context.getContainer()
        val state = container.store.state.value
        container.eventLog.record("alarm_guard", "alarm fired at %02d:%02d".format(state.alarmHour, state.alarmMinute))
        container.bus.submit(SetPowerGuard(true, "Alarm guard: time to get up."), "alarm")
        val max = VolumeController(context).maxLevel(VolumeStream.ALARM)
        container.bus.submit(SetVolume(VolumeStream.ALARM, max, false), "alarm")
        container.bus.submit(CallMe("Alarm guard: time to get up."), "alarm")
        if (state.alarmGuardEnabled) AlarmScheduler.schedule(context, state.alarmHour, state.alarmMinute)
    }
}
