/*
 * Exercises the app's rule-level classes directly, without any screen: the command bus, the three
 * enforcer tiers, the power-button guard, the volume controller, the event log, the store, the
 * permission probe, maker guidance and the speaker. Each test sets Android state through
 * Robolectric shadows, such as app ops, global and secure settings, granted permissions and
 * text-to-speech. It then checks the OpResult or the saved state that the class answers with. The
 * store and log fields are built once per test instance over the application context. Persistence
 * tests build a second instance to read back what the first one wrote.
 */
package com.daldetro.agentbridge

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldetro.agentbridge.accessibility.GuardAccessibilityService
import com.daldetro.agentbridge.core.CallMe
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.CommandBus
import com.daldetro.agentbridge.core.CommandOutcome
import com.daldetro.agentbridge.core.CommandOutcome.Status
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.core.Tier
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.GuardState
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.enforce.Enforcer
import com.daldetro.agentbridge.enforce.NormalEnforcer
import com.daldetro.agentbridge.enforce.SecureSettingsEnforcer
import com.daldetro.agentbridge.enforce.ShizukuEnforcer
import com.daldetro.agentbridge.oem.OemSetup
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.power.PowerButtonGuard
import com.daldetro.agentbridge.speech.Speaker
import com.daldetro.agentbridge.volume.VolumeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * Each test method runs against its own fresh Robolectric application, so settings and permissions
 * granted in one test do not carry into another.
 */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app = Harness.app
    private val store = Store(app)
    private val log = EventLog(app)
    /**
     * Reads the long-press value that PowerButtonGuard rewrites. getInt without a default throws
     * if the key was never written, so call it only after the guard or the test has set it.
     */
    private fun longPress() = Settings.Global.getInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS)

    @Test fun commandBusTurnsEachResultIntoItsOutcome() = runBlocking {
        var answer: () -> OpResult = { OpResult.Ok }
        // This uses Kotlin class delegation. Every Enforcer member goes to a real NormalEnforcer
        // except ringAsCall, which returns whatever the current answer lambda yields, so one bus
        // can be fed each kind of OpResult in turn.
        val enforcer = object : Enforcer by NormalEnforcer(app, store, log) {
            override suspend fun ringAsCall(reason: String) = answer()
        }
        val bus = CommandBus({ enforcer }, log, CoroutineScope(Dispatchers.Default))
        // Swaps the stub's answer, then dispatches the same CallMe (id c1) from source "test". The
        // outcome's kind comes back as "call_me".
        suspend fun outcome(result: () -> OpResult): CommandOutcome {
            answer = result
            return bus.dispatch(CallMe("hi", id = "c1"), "test")
        }

        val ok = outcome { OpResult.Ok }
        // Ok maps to APPLIED with no detail, and the tier is the delegated NormalEnforcer's.
        assertEquals(listOf("c1", "call_me", Status.APPLIED, "NORMAL"), listOf(ok.id, ok.kind, ok.status, ok.tier))
        assertNull(ok.detail)
        val partial = outcome { OpResult.Partial("volume set", "lock unavailable", "Setup → X") }
        // Partial joins its done and missing parts with " — but " into detail, and passes its
        // third value through as howToEnable.
        assertEquals(listOf(Status.PARTIAL, "volume set — but lock unavailable", "Setup → X"), listOf(partial.status, partial.detail, partial.howToEnable))
        val unsupported = outcome { OpResult.Unsupported("no way", "Setup → Y") }
        assertEquals(listOf(Status.UNSUPPORTED, "no way", "Setup → Y"), listOf(unsupported.status, unsupported.detail, unsupported.howToEnable))
        val failed = outcome { OpResult.Failed("broke") }
        assertEquals(listOf(Status.FAILED, "broke", null), listOf(failed.status, failed.detail, failed.howToEnable))
        // A thrown exception still yields an outcome: FAILED, with the exception's simple class
        // name as detail. It also writes a log line in the form "[source] kind → STATUS — detail",
        // which comes first in the newest-first log.
        val thrown = outcome { throw IllegalStateException() }
        assertEquals(listOf(Status.FAILED, "IllegalStateException"), listOf(thrown.status, thrown.detail))
        assertEquals("[test] call_me → FAILED — IllegalStateException", log.recent.value.first().detail)
        // The outcomes flow keeps a replay cache, and its last entry is the most recent dispatch.
        assertEquals(thrown, bus.outcomes.replayCache.last())
    }

    @Test fun eachTierAnswersForWhatItCannotDo() = runBlocking {
        val normal = NormalEnforcer(app, store, log)
        val ops = app.getSystemService(AppOpsManager::class.java)!!
        // With usage access set to ignored, blockApps names usage access as the missing step. Once
        // access is allowed it names the overlay permission instead, and neither unsupported call
        // stores the package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("Setup → Usage access", (normal.blockApps(setOf("a.b"), Long.MAX_VALUE) as OpResult.Unsupported).enableUi)
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals("Setup → Display over other apps", (normal.blockApps(setOf("a.b"), Long.MAX_VALUE) as OpResult.Unsupported).enableUi)
        assertTrue(store.state.value.blockedPackages.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(OpResult.Ok, normal.blockApps(setOf("a.b"), Long.MAX_VALUE))
        assertTrue(Capability.SOFT_APP_BLOCK in normal.capabilities)

        // The normal tier cannot change power settings. It answers Partial, with the adb grant
        // command as the way to enable it.
        assertEquals(PowerButtonGuard.adbGrantCommand(app), (normal.setPowerGuard(true, "r") as OpResult.Partial).enableUi)
        // A volume lock is only partly enforced at this tier, yet the store still records stream
        // MUSIC at level 3 as the lock.
        assertTrue(normal.setVolume(VolumeStream.MUSIC, 3, lock = true) is OpResult.Partial)
        assertEquals(VolumeStream.MUSIC to 3, store.state.value.let { it.volumeLockStream to it.volumeLockLevel })

        // With WRITE_SECURE_SETTINGS granted, the secure tier can act. Until the guard
        // accessibility service is enabled, its result stays Partial and names the power +
        // volume-up part as missing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val secure = SecureSettingsEnforcer(app, store, log)
        assertTrue((secure.setPowerGuard(true, "r") as OpResult.Partial).missing.startsWith("power + volume-up"))
        // The secure tier checks for the service's flattened component name in the
        // enabled-services setting.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GuardAccessibilityService::class.java).flattenToString())
        assertEquals(OpResult.Ok, secure.setPowerGuard(true, "r"))
        assertEquals(Tier.SECURE_SETTINGS, secure.tier)

        // The argument is not a valid package name. The expected result is no force-stop entry of
        // any kind in the log, only a block_intercept entry.
        ShizukuEnforcer(app, store, log).onBlockedAppForeground("not a package; rm -rf /")
        assertTrue(log.recent.value.none { it.kind.startsWith("block_force_stop") })
        assertTrue(log.recent.value.any { it.kind == "block_intercept" })
    }

    @Test fun powerButtonGuardRemembersTheFirstValuesAndRestoresThem() {
        // Without the secure-settings permission the guard cannot disarm, and it points to the adb
        // grant command.
        assertEquals(PowerButtonGuard.adbGrantCommand(app), (PowerButtonGuard.disarmPowerButton(app) as OpResult.Unsupported).enableUi)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // Seeds original values 4 and 5 so that the restore can be told apart from the disarmed
        // value.
        Settings.Global.putInt(app.contentResolver, PowerButtonGuard.KEY_LONG_PRESS, 4)
        Settings.Global.putInt(app.contentResolver, PowerButtonGuard.KEY_VERY_LONG_PRESS, 5)
        assertEquals(OpResult.Ok, PowerButtonGuard.disarmPowerButton(app))
        // A second disarm must succeed without overwriting the saved 4 and 5 with the
        // already-disarmed values. The restore below proves that they survived.
        assertEquals(OpResult.Ok, PowerButtonGuard.disarmPowerButton(app))
        assertTrue(PowerButtonGuard.isPowerButtonDisarmed(app))
        // reconcile with armed = true sets long press to 0. With armed = false it puts back the
        // remembered pair.
        PowerButtonGuard.reconcile(app, armed = true)
        assertEquals(0, longPress())
        PowerButtonGuard.reconcile(app, armed = false)
        assertEquals(4 to 5, longPress() to Settings.Global.getInt(app.contentResolver, PowerButtonGuard.KEY_VERY_LONG_PRESS))
    }

    @Test fun volumeIsClampedAndSilencingNeedsDoNotDisturbAccess() {
        val volume = VolumeController(app)
        val audio = app.getSystemService(AudioManager::class.java)!!
        // 99 is clamped down to the stream's maximum, and -3 is raised to 0.
        assertEquals(OpResult.Ok, volume.set(VolumeStream.MUSIC, 99))
        assertEquals(volume.maxLevel(VolumeStream.MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(OpResult.Ok, volume.set(VolumeStream.ALARM, -3))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        // Ring starts at 4. Lowering it to 0 needs Do Not Disturb access, so the call is refused
        // and the level stays at 4.
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0)
        assertEquals("Setup → Do Not Disturb access", (volume.set(VolumeStream.RING, 0) as OpResult.Unsupported).enableUi)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        assertEquals(OpResult.Ok, volume.set(VolumeStream.RING, 0))
        // The first call finds ring at 0 instead of 2, sets it and returns true. The second call
        // finds 2 already and returns false.
        assertTrue(volume.reassertIfDrifted(VolumeStream.RING, 2))
        assertEquals(false, volume.reassertIfDrifted(VolumeStream.RING, 2))
    }

    @Test fun eventLogReloadsTheNewestTwoHundredAndSkipsBrokenLines() {
        // 205 good lines plus one unparseable line make 206 in the file. The reload keeps the last
        // 200 lines, which are k6 through k204 plus the broken line. It drops the broken line and
        // so holds 199, newest first.
        repeat(205) { log.record("k$it", "d") }
        java.io.File(app.filesDir, "events.jsonl").appendText("not json\n")
        val reloaded = EventLog(app).recent.value
        assertEquals(199, reloaded.size)
        assertEquals(listOf("k204", "k203"), reloaded.take(2).map { it.kind })
        // The in-memory log that recorded the entries is capped at 200.
        assertEquals(200, log.recent.value.size)
    }

    @Test fun storeSavesEveryFieldAndReadsItBack() {
        // The positional values cover every GuardState field, so a field the store failed to save
        // or load would make the fresh read differ.
        val saved = GuardState(
            setOf("a.b", "c.d"), 123L, true, "why", VolumeStream.RING, 4, 6, 45, true, true, true,
            "http://u", 99L, "ws://s", "tok",
        )
        store.update { saved }
        // A fresh Store over the same context must read back a state equal to the one saved.
        assertEquals(saved, Store(app).state.value)
    }

    @Test fun theProbeMarksTheFirstFourRequiredAndTheRestOptional() {
        val probe = Permissions.probe(app)
        // The probe marks exactly these four keys as required, in this order, and they come first.
        // Every later entry is optional.
        assertEquals(listOf("notifications", "usage", "overlay", "battery"), probe.filter { it.required }.map { it.key })
        assertEquals(probe.takeLast(probe.size - 4), probe.filterNot { it.required })
        // The secure_settings entry carries the same adb grant command that PowerButtonGuard
        // gives.
        assertEquals(PowerButtonGuard.adbGrantCommand(app), probe.single { it.key == "secure_settings" }.adbCommand)
    }

    @Test fun oemGuidanceMatchesTheManufacturer() {
        // ShadowBuild changes the reported manufacturer before each guidance lookup.
        fun guidanceFor(maker: String) = ShadowBuild.setManufacturer(maker).let { OemSetup.guidance(app) }
        // Known makers map to their own severity and keep their name as given. An empty
        // manufacturer is reported as "Unknown".
        assertEquals(OemSetup.Severity.AGGRESSIVE, guidanceFor("Xiaomi").severity)
        assertEquals("Xiaomi", guidanceFor("Xiaomi").manufacturer)
        assertEquals(OemSetup.Severity.MODERATE, guidanceFor("motorola").severity)
        assertEquals("Unknown", guidanceFor("").manufacturer)
    }

    @Test fun speakerAnswersForMissingLanguagesAndEngines() = runBlocking {
        val speaker = Speaker(app)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric's TextToSpeech shadow holds the init listener. Calling it simulates the
        // engine finishing startup.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Whitespace-only text counts as Ok.
        assertEquals(OpResult.Ok, speaker.speak("  ", "pa-IN"))
        // Until the locale is available the speaker refuses, and its reason names the language.
        assertTrue((speaker.speak("Sat sri akal", "pa-IN") as OpResult.Unsupported).reason.contains("Punjabi"))
        ShadowTextToSpeech.addLanguageAvailability(Locale("pa", "IN"))
        assertEquals(OpResult.Ok, speaker.speak("Sat sri akal", "pa-IN"))
        assertEquals("Sat sri akal", shadowOf(tts).lastSpokenText)
        assertEquals(Locale("pa", "IN"), shadowOf(tts).currentLanguage)

        val broken = Speaker(app)
        // An init error leaves the speaker without an engine. Speaking is unsupported, and every
        // probed language reports NO_ENGINE.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(broken.speak("hello", "en-US") is OpResult.Unsupported)
        assertTrue(broken.probe().all { it.state.name == "NO_ENGINE" })
    }
}
