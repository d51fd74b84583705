/*
 * Runs the app's self-update in two calls. check fetches and parses a JSON manifest and compares
 * its versionCode with the installed one. downloadAndInstall then fetches the APK, verifies its
 * SHA-256 when the manifest gives one, and commits it to a PackageInstaller session. One StateFlow
 * of UpdateState reports progress: Checking leads to Available, UpToDate or Failed, and later
 * Downloading leads to Installing or Failed. check should succeed before downloadAndInstall runs,
 * because it records the manifest address that relative APK addresses resolve against; autoCheck
 * throttles check with a timestamp kept in Store.
 */
package com.daldetro.agentbridge.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.daldetro.agentbridge.data.Store
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks an update manifest ([UpdateManifest], JSON), downloads the APK it names, verifies its
 * sha256 when given, and hands it to the system installer. The result comes back to
 * [InstallResultReceiver].
 */
class Updater(private val context: Context, private val store: Store) {
    private val http = OkHttpClient()
    /**
     * ignoreUnknownKeys lets a manifest carry fields that UpdateManifest does not declare without
     * failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * This is set only after a manifest parses. Until then it stays blank, and download uses the
     * APK address exactly as written.
     */
    private var manifestUrl = ""

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** The saved update source, else the built-in one. */
    fun effectiveUrl(): String = store.state.value.updateManifestUrl.ifBlank { BUILT_IN_URL }

    /** The start's check: at most once per [AUTO_CHECK_INTERVAL_MS], and only with a source set. */
    suspend fun autoCheck() {
        // Worked case: the interval is 12 hours, 43,200,000 ms. A check stored at hour 8 blocks
        // another until hour 20, while a stored time of 0 lets the check pass at once.
        val now = System.currentTimeMillis()
        if (effectiveUrl().isBlank() || now - store.state.value.lastUpdateCheckMs < AUTO_CHECK_INTERVAL_MS) return
        // The time is stored before the check runs, so an unreachable or failing source still
        // waits out the full interval.
        store.update { it.copy(lastUpdateCheckMs = now) }
        check(effectiveUrl())
    }

    /** Runs to its end even when the screen that started it goes away. */
    suspend fun check(url: String) = withContext(NonCancellable) {
        // A blank address fails at once, without touching the network or entering Checking.
        if (url.isBlank()) {
            _state.value = UpdateState.Failed("No update source is set. Use \"Change update source\".")
            return@withContext
        }
        _state.value = UpdateState.Checking
        // The whole try yields the next state. Any exception from the request, the status test or
        // the parse becomes Failed, using its message, or the exception's class name when the
        // message is null.
        _state.value = try {
            // The blocking execute runs on the IO dispatcher. NonCancellable above keeps it going
            // if the caller's scope is cancelled.
            val manifest = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) error("the server answered ${response.code}")
                    json.decodeFromString(UpdateManifest.serializer(), response.body!!.string())
                }
            }
            manifestUrl = url
            // Only a strictly larger versionCode counts as an update. An equal or lower one
            // reports UpToDate with the installed versionName.
            if (manifest.versionCode > currentVersionCode()) UpdateState.Available(manifest)
            else UpdateState.UpToDate(currentVersionName())
        } catch (e: Exception) {
            UpdateState.Failed("Update check failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Downloads the APK the manifest names, checks its sha256 when one is given, and starts the
     * install. Every failure, a mismatch included, ends in Failed. Like check, it runs under
     * NonCancellable, so leaving the screen does not stop it halfway.
     */
    suspend fun downloadAndInstall(manifest: UpdateManifest) = withContext(NonCancellable) {
        try {
            val apk = withContext(Dispatchers.IO) { download(manifest) }
            val expected = manifest.sha256
            if (expected != null) {
                val actual = withContext(Dispatchers.IO) { sha256(apk) }
                // The computed digest is lower-case hex. The expected value is trimmed and
                // compared ignoring case, so an upper-case or space-padded hash in the manifest
                // still matches.
                if (!actual.equals(expected.trim(), ignoreCase = true)) {
                    // The mismatched download is removed from the cache before the failure is
                    // reported.
                    apk.delete()
                    _state.value = UpdateState.Failed("The download does not match its sha256 (got $actual).")
                    return@withContext
                }
            }
            withContext(Dispatchers.IO) { install(apk) }
            // Installing means the session was committed, not that installation finished; the
            // system reports the real outcome to InstallResultReceiver.
            _state.value = UpdateState.Installing(manifest)
        } catch (e: Exception) {
            _state.value = UpdateState.Failed("Update failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * True when this app may request package installs. unknownSourcesIntent opens the screen where
     * the user grants that.
     */
    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun currentVersionName(): String = packageInfo()?.versionName ?: "unknown"

    /**
     * longVersionCode exists from Android P; earlier releases only have the int versionCode. If
     * the package lookup throws, this returns 0.
     */
    fun currentVersionCode(): Long = packageInfo()?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode
        else @Suppress("DEPRECATION") it.versionCode.toLong()
    } ?: 0L

    private fun packageInfo(): PackageInfo? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()

    /** Relative APK addresses are resolved against the manifest's. */
    private fun download(manifest: UpdateManifest): File {
        // A relative apkUrl such as app.apk resolves against the manifest address and lands in the
        // manifest's directory, while an absolute apkUrl replaces it. If manifestUrl is blank or
        // resolve yields null, apkUrl is used as written.
        val url = manifestUrl.takeIf { it.isNotBlank() }?.toHttpUrl()?.resolve(manifest.apkUrl)?.toString() ?: manifest.apkUrl
        // Every download overwrites the same file in the cache directory.
        val file = File(context.cacheDir, "update.apk")
        _state.value = UpdateState.Downloading(0, manifest)
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("the server answered ${response.code}")
            val body = response.body!!
            val total = body.contentLength()
            var read = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // Progress updates only when the length is known. For example, 16 MiB read
                        // of 64 MiB gives 16·100/64 = 25. When contentLength is -1 the state stays
                        // at Downloading(0). Multiplying before dividing keeps whole-percent
                        // precision in Long arithmetic.
                        if (total > 0) _state.value = UpdateState.Downloading((read * 100 / total).toInt(), manifest)
                    }
                }
            }
        }
        return file
    }

    /**
     * Reads the whole file and formats each digest byte as two lower-case hex digits, giving a
     * 64-character string.
     */
    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL means the session carries a complete APK rather than a split added to
        // an installed app.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written bytes to the session before the stream closes and the
                // session commits.
                session.fsync(out)
            }
            // commit hands the session to the system installer. Its outcome comes back through the
            // IntentSender built for this session id.
            session.commit(InstallResultReceiver.intentSender(context, sessionId))
        }
    }

    companion object {
        /** The maker's own update address is not known here; set a source in Setup. */
        const val BUILT_IN_URL = ""
        private const val AUTO_CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L

        /**
         * Opens the settings page, scoped to this package, where installing apps from this app can
         * be allowed.
         */
        fun unknownSourcesIntent(context: Context): Intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    }
}
