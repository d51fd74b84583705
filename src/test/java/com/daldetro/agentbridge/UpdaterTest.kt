/*
 * Tests the update flow against a local MockWebServer: the manifest check, the APK download, the
 * sha256 check and the install through PackageInstaller. serve sets a dispatcher for the manifest
 * and the APK, starts the server and returns the manifest URL. checkFrom types that URL into the
 * Setup tab and presses check. The install result arrives as a broadcast that the test sends
 * itself, as the system would.
 */
package com.daldetro.agentbridge

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.assertIsNotEnabled
import com.daldetro.agentbridge.update.UpdateState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.security.MessageDigest

class UpdaterTest : AppTest() {
    /**
     * 4096 known bytes. Their SHA-256 is written as lowercase hex, the form the manifest carries.
     */
    private val apk = ByteArray(4096) { it.toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val server = MockWebServer()
    /**
     * Action of the install-result broadcast that the test sends.
     */
    private val INSTALL_RESULT = "com.daldetro.agentbridge.INSTALL_RESULT"

    /** Serves /update.json (the given versionCode and sha256) and /app.apk. */
    private fun serve(versionCode: Int, sha256: String = sha): String {
        server.dispatcher = object : Dispatcher() {
            // apkUrl "app.apk" is relative, so it must resolve against the manifest URL to
            // /app.apk. Any other path gets a 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/update.json" -> MockResponse().setBody(
                    """{"versionCode":$versionCode,"versionName":"$versionCode.0","apkUrl":"app.apk","sha256":"$sha256","notes":"Faster guards"}"""
                )
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/update.json").toString()
    }

    @After fun stopServer() = server.shutdown()

    private fun checkFrom(url: String) {
        launch()
        tab("Setup")
        click("Change update source")
        type("Update manifest URL (optional)", url)
        click("Save source")
        click("Check for updates")
    }

    @Test fun aNewerVersionIsDownloadedVerifiedAndInstalled() {
        // Installs are allowed, so the Guards button is enabled.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkFrom(serve(versionCode = 2))
        shows("Version 2.0 is ready on the Guards tab.")
        tab("Guards")
        shows("Update available — 2.0")
        click("Download and install")
        waitFor { container.updater.state.value is UpdateState.Installing }
        // The session was committed with InstallResultReceiver's sender; the system then reports success.
        waitFor { shadowOf(app).broadcastIntents.any { it.action == INSTALL_RESULT } }
        // Reports success through the status extra, limited to this package.
        app.sendBroadcast(Intent(INSTALL_RESULT).setPackage(app.packageName).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitFor { container.eventLog.recent.value.any { it.kind == "update" && it.detail == "update installed" } }
    }

    @Test fun sameVersionWrongChecksumAndNoInstallPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // versionCode 1 is not newer, so the check reports up to date.
        checkFrom(serve(versionCode = 1))
        shows("Up to date.")

        // Replacing "update" turns the path into /missing.json, which the dispatcher answers with
        // 404.
        container.store.update { it.copy(updateManifestUrl = server.url("/update.json").toString().replace("update", "missing")) }
        click("Check for updates")
        shows("Update check failed: the server answered 404")

        // Every path except the APK now returns version 3 with sha256 "00", which does not match
        // the download.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/app.apk") MockResponse().setBody(Buffer().write(apk))
            else MockResponse().setBody("""{"versionCode":3,"versionName":"3.0","apkUrl":"app.apk","sha256":"00"}""")
        }
        click("Check for updates")
        tab("Guards")
        shows("Android has not allowed this app to install packages yet.")
        shows("Download and install").assertIsNotEnabled()
        // Calling downloadAndInstall directly bypasses the disabled button. The hash check still
        // fails, and no installer session is left open.
        kotlinx.coroutines.runBlocking { container.updater.downloadAndInstall((container.updater.state.value as UpdateState.Available).manifest) }
        val failed = container.updater.state.value as UpdateState.Failed
        assertTrue(failed.reason, failed.reason.startsWith("The download does not match its sha256"))
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }
}
