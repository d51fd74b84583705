package com.daldetro.agentbridge.enforce

import android.content.Context
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.Tier
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.shizuku.ShizukuBridge

/**
 * Tier 3: Shizuku is ready. Can actually force-stop blocked apps instead of only covering them.
 */
class ShizukuEnforcer(
    context: Context,
    store: Store,
    eventLog: EventLog,
) : SecureSettingsEnforcer(context, store, eventLog) {

    override val tier: Tier
        get() = Tier.SHIZUKU

    override val capabilities: Set<Capability>
        get() = super.capabilities + Capability.HARD_APP_BLOCK

    /**
     * Force-stops the app. Falls back to the overlay if that call fails or cannot be made, so
     * the app is never left uncovered.
     */
    override suspend fun onBlockedAppForeground(packageName: String) {
        // The name is spliced into a shell command. Anything not shaped like a package name only
        // gets the overlay and never reaches exec.
        if (!PACKAGE_NAME.matches(packageName)) {
            super.onBlockedAppForeground(packageName)
            return
        }
        val result = ShizukuBridge.exec("am force-stop $packageName")
        if (result.isSuccess) {
            eventLog.record("block_force_stop", "force-stopped $packageName")
            return
        }
        eventLog.record(
            "block_force_stop_failed",
            "falling back to overlay for $packageName: ${result.exceptionOrNull()?.message}"
        )
        // The overlay path still applies its own isShowing check and throttled logging.
        super.onBlockedAppForeground(packageName)
    }

    private companion object {
        /** The form Android gives package names: dot-separated Java-style identifiers. */
        val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")
    }
}
