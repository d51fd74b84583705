/*
 * Returns one Enforcer, chosen when called, by testing Shizuku readiness before the
 * secure-settings grant and falling back to NormalEnforcer.
 */
package com.daldetro.agentbridge.enforce

import android.content.Context
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.power.PowerButtonGuard
import com.daldetro.agentbridge.shizuku.ShizukuBridge

/**
 * Picks the strongest [Enforcer] the current device state supports.
 */
object EnforcerFactory {
    fun create(context: Context, store: Store, eventLog: EventLog): Enforcer = when {
        ShizukuBridge.isReady() -> ShizukuEnforcer(context, store, eventLog)
        // The chosen class never changes after creation, so a permission granted later only takes
        // effect through another create call.
        PowerButtonGuard.canWriteSecureSettings(context) ->
            SecureSettingsEnforcer(context, store, eventLog)
        else -> NormalEnforcer(context, store, eventLog)
    }
}
