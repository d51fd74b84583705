/*
 * Covers the app's reactions to system events: the guard accessibility service handling window
 * changes, the shutdown and boot broadcasts that escalate a bypassed guard, and the Log tab.
 * Accessibility events are built by hand and fed to a service created by Robolectric, whose shadow
 * records the global actions. Broadcasts go through the application, and the main looper is idled
 * so that receivers run. State is switched between steps through container.store, so each step
 * depends on the one before it.
 */
package com.daldetro.agentbridge

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import com.daldetro.agentbridge.accessibility.GuardAccessibilityService
import com.daldetro.agentbridge.admin.AdminReceiver
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.monitor.BridgeService
import com.daldetro.agentbridge.notify.Notifications
import com.daldetro.agentbridge.power.PowerButtonGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SystemJobsTest : AppTest() {
    /**
     * Builds a window-state change with the given package, class and text lines, which is the
     * event kind the guard service reacts to here.
     */
    private fun windowEvent(pkg: String, cls: String, vararg text: String) =
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = cls
            this.text += text
        }

    @Test fun accessibilityGuardClosesThePowerMenuLocksAndResistsUninstall() {
        // Enabling the service in secure settings makes the Guards tab mark its two features as
        // available.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GuardAccessibilityService::class.java).flattenToString(),
        )
        launch()
        tab("Guards")
        shows("● Close the power menu")
        shows("● Resist uninstall")

        val service = Robolectric.setupService(GuardAccessibilityService::class.java)
        // This list is live, so later assertions see every action taken so far.
        val actions = shadowOf(service).globalActionsPerformed
        val powerMenu = windowEvent("com.android.systemui", "com.android.systemui.globalactions.GlobalActionsDialogLite")
        // The power-menu window alone does nothing while the guard is unarmed.
        service.onAccessibilityEvent(powerMenu)
        assertTrue(actions.isEmpty())
        assertFalse(logged("power_menu_dismissed"))

        // When armed, with this app as active device admin, the menu is dismissed with BACK and
        // the screen is locked.
        container.store.update { it.copy(powerGuardArmed = true) }
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        service.onAccessibilityEvent(powerMenu)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), actions)
        assertTrue(logged("power_menu_dismissed") && logged("screen_locked"))

        grant(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS, 1)
        // Disarming moves long press away from 1. The guard is then unarmed and the uninstall
        // guard is enabled.
        PowerButtonGuard.disarmPowerButton(app)
        container.store.update { it.copy(powerGuardArmed = false, uninstallGuardEnabled = true) }
        // The app-info page naming this app is sent HOME. With the power guard now unarmed, long
        // press is back at 1.
        service.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.SubSettings", "App info", "Agent Bridge"))
        assertEquals(1, Settings.Global.getInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS))
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, actions.last())

        // An ordinary app window only updates the foreground package, so the action count stays at
        // two: BACK and HOME.
        service.onAccessibilityEvent(windowEvent("com.example.alpha", "com.example.alpha.Main"))
        assertEquals("com.example.alpha", container.foregroundMonitor.currentForegroundPackage())
        assertEquals(2, actions.size)
    }

    @Test fun aShutdownWhileArmedEscalatesOnTheNextBoot() {
        // Granted so that the boot path may post notifications.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        container.store.update { it.copy(powerGuardArmed = true, powerGuardReason = "exam week", alarmGuardEnabled = true) }
        // A shutdown while armed logs the bypass and flags an escalation for the next boot.
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        Harness.idle()
        assertTrue(logged("shutdown_during_guard"))
        assertTrue(container.store.state.value.pendingBypassEscalation)

        // Boot starts BridgeService, schedules an alarm, logs the escalation, clears the flag and
        // posts the alert. The call notification and a power-guard command from the boot source
        // arrive asynchronously.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Harness.idle()
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertTrue(logged("bypass_escalation"))
        assertFalse(container.store.state.value.pendingBypassEscalation)
        assertNotNull(notification(Notifications.ID_ALERT))
        waitFor { notification(Notifications.ID_CALL) != null }
        waitFor { container.eventLog.recent.value.any { it.detail.startsWith("[boot] set_power_guard") } }
    }

    @Test fun theLogTabShowsEventsNewestFirstAndKeepsThemAcrossRestarts() {
        container.eventLog.record("first", "one")
        container.eventLog.record("second", "two")
        launch()
        tab("Log")
        val shown = rule.onAllNodes(hasText("first") or hasText("second")).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        // The tab lists events newest first, and a new EventLog reads the same order back from
        // disk.
        assertEquals(listOf("second", "first"), shown)
        assertEquals(listOf("second", "first"), EventLog(app).recent.value.map { it.kind })
    }
}
