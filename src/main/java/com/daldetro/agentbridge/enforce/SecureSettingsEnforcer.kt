/*
 * Adds the secure-settings tier on top of NormalEnforcer, changing only the tier, the advertised
 * capabilities and how the power guard is set. Arming stores the guard state, turns off the power
 * button's long-press through PowerButtonGuard and logs the resulting setting. Disarming stores
 * the state and returns whatever restoring the button reports.
 */
package com.daldetro.agentbridge.enforce

import android.content.Context
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.core.Tier
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.power.PowerButtonGuard

/**
 * Tier 2: the app can write secure settings.
 *
 * On top of the Normal tier it can disarm the power-button long-press.
 */
open class SecureSettingsEnforcer(
    context: Context,
    store: Store,
    eventLog: EventLog,
) : NormalEnforcer(context, store, eventLog) {

    override val tier: Tier
        get() = Tier.SECURE_SETTINGS

    override val capabilities: Set<Capability>
        get() = super.capabilities + Capability.DISARM_POWER_BUTTON

    override suspend fun setPowerGuard(armed: Boolean, reason: String): OpResult {
        // The state is stored before the setting is touched, so it stays recorded even when
        // disabling the button fails.
        persistPowerGuard(armed, reason)

        if (!armed) {
            return PowerButtonGuard.restorePowerButton(context)
        }

        val result = PowerButtonGuard.disarmPowerButton(context)
        when (result) {
            is OpResult.Ok -> {
                eventLog.record(
                    "power_button",
                    "disabled — ${PowerButtonGuard.describeCurrent(context)}"
                )
                // With the accessibility guard on, the power + volume-up menu is closed as soon as
                // it opens, so nothing is reported as missing.
                if (Permissions.isAccessibilityGuardEnabled(context)) return OpResult.Ok
                return OpResult.Partial(
                    done = "long-pressing power now does nothing",
                    missing = "power + volume-up can still open the menu — that combo is not " +
                        "configurable on Android 12+",
                    enableUi = "Setup → Accessibility guard (closes the menu if it opens)",
                )
            }
            else -> {
                eventLog.record(
                    "power_button",
                    "could not disable — ${PowerButtonGuard.describeCurrent(context)}"
                )
                // Any result other than Ok from disarming is passed back unchanged, while the
                // stored guard stays armed.
                return result
            }
        }
    }
}
