package com.daldetro.agentbridge.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.core.CallMe
import com.daldetro.agentbridge.core.SetPowerGuard
import com.daldetro.agentbridge.core.SetVolume
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.volume.VolumeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The alarm guard fires: arm the power guard, max the alarm volume, call, and set tomorrow's. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val container = context.container
        val state = container.store.state.value
        container.eventLog.record("alarm_guard", "alarm fired at %02d:%02d".format(state.alarmHour, state.alarmMinute))
        val max = VolumeController(context).maxLevel(VolumeStream.ALARM)
        // In the card's order: arm, max the volume, then call.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                container.bus.dispatch(SetPowerGuard(true, "Alarm guard: time to get up."), "alarm")
                container.bus.dispatch(SetVolume(VolumeStream.ALARM, max, false), "alarm")
                container.bus.dispatch(CallMe("Alarm guard: time to get up."), "alarm")
            } finally {
                pending.finish()
            }
        }
        if (state.alarmGuardEnabled) AlarmScheduler.schedule(context, state.alarmHour, state.alarmMinute)
    }
}
