/*
 * Exercises each guard from the Guards tab and checks its effect on Robolectric's system shadows:
 * app blocking against usage events and the cover activity, volume holding against AudioManager,
 * the power-button guard against a global setting, the call against notifications, and the alarm
 * guard against AlarmManager. Permissions and shadow settings are prepared before launch so that
 * the app starts with them in place. Effects are awaited with waitFor, which lets the app's
 * threads, the looper and Compose run before each check.
 */
package com.daldetro.agentbridge

import android.Manifest
import android.app.AlarmManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import com.daldetro.agentbridge.alarm.AlarmScheduler
import com.daldetro.agentbridge.block.BlockOverlayActivity
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.notify.Notifications
import com.daldetro.agentbridge.power.PowerButtonGuard
import com.daldetro.agentbridge.telecom.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

class GuardsTest : AppTest() {
    /**
     * A getter, so each read fetches AudioManager from the shared application.
     */
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    @Test fun blockAppsCoversAChosenAppInFrontUntilReleasedOrExpired() {
        // Grants permission to draw over other apps before the app starts.
        ShadowSettings.setCanDrawOverlays(true)
        installApp("com.example.alpha", "Alpha")
        installApp("com.example.beta", "Beta")
        launch()
        tab("Guards")
        // Blocking cannot start while no apps are chosen.
        shows("Start blocking").assertIsNotEnabled()
        click("Choose apps to block")
        click("Alpha")
        click("Beta")
        // The Done button's label counts the selection, two here.
        click("Done — 2 selected")
        shows("2 app(s) selected.")
        shows("Start blocking").assertIsEnabled()
        click("Start blocking")
        // appBlockActive must hold for the current time before a foreground event is fed in.
        waitFor { container.store.state.value.appBlockActive(System.currentTimeMillis()) }

        // A MOVE_TO_FOREGROUND usage event for Alpha acts as the user opening it. The app must
        // answer by logging block_intercept and starting BlockOverlayActivity.
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.alpha", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitFor { logged("block_intercept") }
        // The cover's intent is taken from the started-activity queue and used to build a real
        // activity instance.
        val cover = startedActivity { it.component?.className == BlockOverlayActivity::class.java.name }!!
        val controller = Robolectric.buildActivity(BlockOverlayActivity::class.java, cover).setup()
        val overlay = controller.get()
        assertTrue(BlockOverlayActivity.isShowing())
        assertTrue("Alpha is blocked" in Harness.texts(overlay.window.decorView))
        // Go home must start the home screen and finish the cover. After destroy, isShowing turns
        // false.
        Harness.clickText(overlay.window.decorView, "Go home")
        assertTrue(shadowOf(overlay).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(overlay.isFinishing)
        controller.pause().stop().destroy()
        assertFalse(BlockOverlayActivity.isShowing())

        click("Release all holds")
        waitFor { container.store.state.value.blockedPackages.isEmpty() }
        // An end time of 1 ms after the epoch is long past, so the app must treat this new block
        // as expired, log block_expired and clear the packages.
        container.store.update { it.copy(blockedPackages = setOf("com.example.beta"), blockUntilEpochMs = 1L) }
        waitFor { logged("block_expired") && container.store.state.value.blockedPackages.isEmpty() }
    }

    @Test fun setAndHoldVolumeIsReassertedUntilReleased() {
        launch()
        tab("Guards")
        click("alarm")
        // The first node with a SetProgress action is taken as the volume slider and moved to 5.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        click("Set and hold")
        waitFor { container.store.state.value.volumeLockStream == VolumeStream.ALARM }
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        shows("Holding alarm at 5.")

        // Lowers the alarm stream from outside the app. The hold must log volume_reasserted and
        // bring the stream back to 5.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        waitFor { logged("volume_reasserted") && audio.getStreamVolume(AudioManager.STREAM_ALARM) == 5 }
        click("Release the hold")
        waitFor { container.store.state.value.volumeLockStream == null }
    }

    @Test fun armingWithSecureSettingsDisablesThePowerButtonAndDisarmingRestoresIt() {
        grant(Manifest.permission.WRITE_SECURE_SETTINGS)
        // A non-zero starting value lets the test see both arming writing 0 and disarming putting
        // 5 back.
        Settings.Global.putInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS, 5)
        launch()
        tab("Guards")
        click("Armed")
        waitFor { Settings.Global.getInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS) == 0 }
        assertTrue(container.store.state.value.powerGuardArmed)
        // The screen must show the set_power_guard receipt with status PARTIAL.
        shows("set_power_guard → PARTIAL", substring = true)
        // A second tap on Armed disarms.
        click("Armed")
        waitFor { Settings.Global.getInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS) == 5 }
        assertFalse(container.store.state.value.powerGuardArmed)
    }

    @Test fun ringMeNowPostsAFullScreenCallShowingTheNote() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        tab("Guards")
        type("What should the call say", "Stand up now")
        click("Ring me now")
        waitFor { notification(Notifications.ID_CALL) != null }
        val call = notification(Notifications.ID_CALL)
        // The call notification uses the call channel, carries a full-screen intent, and uses the
        // note as its text.
        assertEquals(Notifications.CHANNEL_CALL, call.channelId)
        assertNotNull(call.fullScreenIntent)
        assertEquals("Stand up now", call.extras.getCharSequence("android.text").toString())
        shows("[ui] call_me →", substring = true)

        // The call screen takes the next call's reason while it shows; Decline still hangs up.
        val screen = Robolectric.buildActivity(CallActivity::class.java, shadowOf(call.fullScreenIntent).savedIntent).setup()
        val view = screen.get().window.decorView
        assertTrue("Stand up now" in Harness.texts(view))
        // A second Ring me now replaces the notification under the same id. Delivering its intent
        // through newIntent must update the screen that is already open.
        type("What should the call say", "Drink water")
        click("Ring me now")
        waitFor { notification(Notifications.ID_CALL)?.extras?.getCharSequence("android.text") == "Drink water" }
        screen.newIntent(shadowOf(notification(Notifications.ID_CALL).fullScreenIntent).savedIntent)
        waitFor { "Drink water" in Harness.texts(view) }
        Harness.clickText(view, "Decline")
        // Decline finishes the screen and removes the call notification.
        assertTrue(screen.get().isFinishing)
        assertNull(notification(Notifications.ID_CALL))
    }

    @Test fun ringMeNowWithNotificationsRefusedSaysSo() {
        launch()
        tab("Guards")
        // POST_NOTIFICATIONS is not granted in this test, so call_me must report UNSUPPORTED with
        // that reason.
        click("Ring me now")
        shows("call_me → UNSUPPORTED — Notifications are off", substring = true)
    }

    @Test fun alarmGuardSchedulesTheNextTimeAndFiresTheGuards() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        launch()
        tab("Guards")
        // index 2 picks the third + on the tab, and after six taps the test expects 30.
        repeat(6) { click("+", index = 2) }
        shows("30")
        click("Enabled")
        click("+", index = 1) // a time stepped while enabled moves the alarm with it
        shows("08")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val first = alarms.peekNextScheduledAlarm()!!
        // The trigger must equal AlarmScheduler.nextOccurrence for 08:30 from now.
        // isAllowWhileIdle shows the alarm may fire while the device idles.
        assertEquals(AlarmScheduler.nextOccurrence(8, 30, System.currentTimeMillis()), first.triggerAtMs)
        assertTrue(first.isAllowWhileIdle)

        // Firing the alarm must arm the power guard, post the call, and raise the alarm stream to
        // its maximum.
        alarms.fireAlarm(first)
        waitFor { container.store.state.value.powerGuardArmed && notification(Notifications.ID_CALL) != null }
        waitFor { audio.getStreamVolume(AudioManager.STREAM_ALARM) == audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) }
        // After firing, a different alarm for the next 08:30 must be scheduled.
        val next = alarms.peekNextScheduledAlarm()!!
        assertTrue(next !== first)
        assertEquals(AlarmScheduler.nextOccurrence(8, 30, System.currentTimeMillis()), next.triggerAtMs)
        // Turning the guard off must leave no scheduled alarms.
        click("Enabled")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
