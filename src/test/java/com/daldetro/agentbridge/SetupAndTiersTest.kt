/*
 * Drives the Setup and Guards tabs end to end through AppTest's helpers. The shizuku object counts
 * permission requests and records the shell commands it receives. Each test sets its permission
 * and exit code.
 */
package com.daldetro.agentbridge

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.daldetro.agentbridge.block.BlockOverlayActivity
import com.daldetro.agentbridge.power.PowerButtonGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.shizuku.ShizukuServiceStandIn

class SetupAndTiersTest : AppTest() {
    /**
     * Starts without permission so that the grant button's request can be counted.
     */
    private val shizuku = ShizukuServiceStandIn(permissionGranted = false)

    @After fun stopShizuku() = shizuku.stop()

    @Test fun setupCardsOpenSettingsCopyTheAdbCommandAndGrantThroughShizuku() {
        launch()
        tab("Setup")
        shows("Not installed. Entirely optional — everything else works without it.")
        shows("robolectric setup")
        // Firing init lets the Setup card list languages. English is not yet available to this
        // engine.
        ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        shows("English — This engine does not speak it.", substring = true)

        click("Open settings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, startedActivity { true }!!.action)
        // With activity checks on, the settings intent no longer resolves, so the second click
        // ends in a toast.
        shadowOf(app).checkActivities(true)
        click("Open settings")
        assertEquals("This phone has no screen for that setting.", ShadowToast.getTextOfLatestToast())

        click("Copy")
        assertEquals(PowerButtonGuard.adbGrantCommand(app), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // Handing the object over and then re-checking makes the Setup card see Shizuku.
        shizuku.handTo(app)
        click("Re-check")
        click("Grant Shizuku permission")
        assertEquals(1, shizuku.permissionRequests)
        shizuku.permissionGranted = true
        click("Re-check")
        shows("Connected — hard blocking is available.")
        click("Grant via Shizuku")
        // The grant runs as a single pm grant shell command for this package.
        assertEquals(listOf("pm grant com.daldetro.agentbridge android.permission.WRITE_SECURE_SETTINGS"), shizuku.commands)
    }

    @Test fun theGuardsTabShowsTheStrongestTierAndShizukuForceStopsBlockedApps() {
        launch()
        tab("Guards")
        // The tab shows the strongest tier available: Normal at first, Secure settings once the
        // permission is granted, then Shizuku once it is handed over.
        shows("Tier: Normal app")
        grant(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertEquals("SECURE_SETTINGS", container.enforcer().tier.name)
        shizuku.permissionGranted = true
        shizuku.handTo(app)
        // Leaving Guards and returning shows the tab again after the change.
        tab("Setup")
        tab("Guards")
        shows("Tier: Shizuku")
        shows("● Force-stop blocked apps")
        shows("● Disable the power button")

        val enforcer = container.enforcer()
        kotlinx.coroutines.runBlocking { enforcer.onBlockedAppForeground("com.example.alpha") }
        assertEquals(listOf("am force-stop com.example.alpha"), shizuku.commands)
        assertTrue(logged("block_force_stop"))
        // A nonzero exit code makes the force-stop fail. The failure is logged and the block
        // overlay activity is started.
        shizuku.exitCode = 1
        kotlinx.coroutines.runBlocking { enforcer.onBlockedAppForeground("com.example.alpha") }
        assertTrue(logged("block_force_stop_failed"))
        assertTrue(startedActivity { it.component?.className == BlockOverlayActivity::class.java.name } != null)
    }
}
