package com.daldetro.agentbridge.power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.alarm.AlarmScheduler
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.core.CallMe
import com.daldetro.agentbridge.core.SetPowerGuard
import com.daldetro.agentbridge.monitor.BridgeService
import com.daldetro.agentbridge.notify.Notifications

/**
 * Runs after boot: restarts the monitor, reschedules alarms, re-arms the power guard if it was
 * armed, and escalates if the device was powered off while a guard was armed.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val container = context.container
        val state = container.store.state.value
        container.eventLog.record("boot", "device booted")

        BridgeService.ensureRunning(context)
        AlarmScheduler.rescheduleIfEnabled(context)

        // Re-arm a guard that was armed when the device went down.
        if (state.powerGuardArmed) {
            container.bus.submit(
                SetPowerGuard(true, state.powerGuardReason),
                "boot",
            )
        }

        if (state.pendingBypassEscalation) {
            // Cleared before escalating, so each recorded shutdown escalates at most once, even if
            // the escalation fails partway.
            container.store.update { it.copy(pendingBypassEscalation = false) }
            // The reason comes from the snapshot read at the start of onReceive.
            escalate(context, state.powerGuardReason)
        }
    }

    private fun escalate(context: Context, reason: String) {
        val container = context.container
        container.eventLog.record(
            kind = "bypass_escalation",
            detail = "the device was powered off during an armed guard — escalating",
        )

        Notifications.alert(
            context = context,
            title = "You powered off during a guard",
            text = (reason.ifBlank { "A guard was armed when the phone went down." }) +
                " It is back on, and this is on the record.",
        )

        // This runs after the alert is posted, so the user sees the notice even if the call
        // request is handled late.
        container.bus.submit(
            CallMe("You powered the phone off while a guard was armed. Let's talk."),
            source = "boot-escalation",
        )
    }
}
