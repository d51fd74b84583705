/*
 * Launches MainActivity once and checks its start-up work: all tabs are shown, the notification
 * permission is requested, BridgeService is started and an update check is sent to a local server.
 */
package com.daldetro.agentbridge

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import com.daldetro.agentbridge.monitor.BridgeService
import com.daldetro.agentbridge.update.UpdateState
import com.daldetro.agentbridge.ui.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

class StartTest : AppTest() {
    @Test fun opensTabsAsksForNotificationsStartsTheServiceAndChecksForUpdates() {
        val server = MockWebServer()
        // A manifest with versionCode 1 leads to the UpToDate state checked below.
        server.enqueue(MockResponse().setBody("""{"versionCode":1,"versionName":"1.0","apkUrl":"a.apk"}"""))
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Set before launch so that the first check reaches this server.
        container.store.update { it.copy(updateManifestUrl = server.url("/update.json").toString()) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.waitForIdle()
        Harness.tabs.forEach { rule.onNode(hasText(it) and isSelectable()).assertExists() }
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The check finishes asynchronously, so the test polls for the state.
        waitFor { container.updater.state.value is UpdateState.UpToDate }
        assertEquals("/update.json", server.takeRequest().path)
        assertTrue(container.store.state.value.lastUpdateCheckMs > 0)
        server.shutdown()
    }
}
