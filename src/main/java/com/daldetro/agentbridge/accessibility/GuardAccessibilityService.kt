package com.daldetro.agentbridge.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.view.accessibility.AccessibilityEvent
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.power.PowerButtonGuard

/**
 * Watches window changes: reports the app in front, closes the power menu while the power guard
 * is armed (and locks the screen when the device admin is active), and, with the uninstall guard
 * on, hands the power button back and leaves this app's App Info or uninstall screen.
 */
class GuardAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        container.foregroundMonitor.report(pkg)
        val state = container.store.state.value

        if (state.powerGuardArmed && isPowerMenu(event)) {
            performGlobalAction(GLOBAL_ACTION_BACK)
            container.eventLog.record("power_menu_dismissed", "the power menu opened while the guard was armed")
            if (Permissions.isDeviceAdminActive(this)) {
                getSystemService(DevicePolicyManager::class.java)?.lockNow()
                container.eventLog.record("screen_locked", "locked the screen to interrupt the bypass")
            }
            return
        }

        if (state.uninstallGuardEnabled && isOwnAppInfoOrUninstall(pkg, event)) {
            // The power button is handed back first, so leaving the app can never strand it.
            PowerButtonGuard.restorePowerButton(this)
            performGlobalAction(GLOBAL_ACTION_HOME)
            container.eventLog.record("uninstall_guard", "left this app's App Info / uninstall screen")
        }
    }

    override fun onInterrupt() = Unit

    private fun isPowerMenu(event: AccessibilityEvent): Boolean =
        event.className?.toString().orEmpty().contains("GlobalActions", ignoreCase = true)

    private fun isOwnAppInfoOrUninstall(pkg: String, event: AccessibilityEvent): Boolean {
        if (pkg !in SETTINGS_PACKAGES) return false
        val label = applicationInfo.loadLabel(packageManager).toString()
        return event.text.any { it?.contains(label) == true }
    }

    private companion object {
        val SETTINGS_PACKAGES = setOf(
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
        )
    }
}
