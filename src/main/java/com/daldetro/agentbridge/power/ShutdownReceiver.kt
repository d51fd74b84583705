package com.daldetro.agentbridge.power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.container

/**
 * Watches for the device going off or rebooting, so the log can distinguish a guard that was
 * survived from one that was dodged by switching the phone off. A shutdown during an armed guard
 * is marked for escalation on the next boot.
 */
class ShutdownReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val container = context.container
        // This is read once, so the log kind, the detail and the escalation flag all agree on the
        // armed state.
        val state = container.store.state.value

        val kind = if (state.powerGuardArmed) "shutdown_during_guard" else "shutdown"
        val what = when (intent.action) {
            // Any action other than ACTION_REBOOT is recorded as powering off.
            Intent.ACTION_REBOOT -> "rebooting"
            else -> "powering off"
        }

        container.eventLog.record(
            kind = kind,
            detail = what + if (state.powerGuardArmed) " while a guard was armed" else "",
        )

        if (state.powerGuardArmed) {
            // BootReceiver reads this flag on the next boot, escalates, and clears it.
            container.store.update { it.copy(pendingBypassEscalation = true) }
        }
    }
}
