package com.daldetro.agentbridge.shizuku

import android.content.pm.PackageManager
import android.util.Log
import rikka.shizuku.Shizuku

/**
 * Optional. Shizuku gives this app shell-level control, which is enough to grant
 * WRITE_SECURE_SETTINGS.
 *
 * All calls are wrapped, because a missing or dying Shizuku binder must never take the app down.
 */
object ShizukuBridge {

    private const val TAG = "ShizukuBridge"
    /**
     * This identifies this app's request when the permission result comes back.
     */
    const val PERMISSION_REQUEST_CODE = 0x1337

    /** The service is running and this process is allowed to use it. */
    fun isReady(): Boolean = try {
        // The permission is checked only if the binder answers; a dead binder throws and is caught
        // as false.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) {
        false
    }

    /** The service answers but we have not been allowed yet. */
    fun isAwaitingPermission(): Boolean = try {
        // While the binder answers, this is the exact complement of isReady.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) {
        false
    }

    fun isInstalled(): Boolean = try {
        Shizuku.pingBinder()
    } catch (_: Throwable) {
        false
    }

    fun requestPermission() {
        runCatching { Shizuku.requestPermission(PERMISSION_REQUEST_CODE) }
            .onFailure { Log.w(TAG, "could not request Shizuku permission", it) }
    }

    /**
     * Grant WRITE_SECURE_SETTINGS to the given package by running `pm grant` through Shizuku.
     * Returns the command output on success.
     */
    fun grantWriteSecureSettings(packageName: String): Result<String> {
        val command = "pm grant $packageName android.permission.WRITE_SECURE_SETTINGS"
        return exec(command)
    }

    /**
     * Run a single shell command under Shizuku. Fails unless Shizuku is ready.
     *
     * `Shizuku.newProcess` is not public, so it's reached by reflection; any failure there ends up
     * in the returned result.
     */
    fun exec(command: String): Result<String> = runCatching {
        // The error is thrown inside runCatching, so callers get Result.failure and never an
        // exception.
        if (!isReady()) error("Shizuku is not running or has not granted permission")

        val method = Shizuku::class.java.getDeclaredMethod(
            "newProcess",
            Array<String>::class.java,
            Array<String>::class.java,
            String::class.java,
        )
        // This is required because newProcess is not public.
        method.isAccessible = true
        // "sh -c" lets the shell parse the whole command string; null environment and working
        // directory are passed.
        val process = method.invoke(null, arrayOf("sh", "-c", command), null, null) as Process

        val stdout = process.inputStream.bufferedReader().use { it.readText() }
        val stderr = process.errorStream.bufferedReader().use { it.readText() }
        // This is called after both streams have been read to the end.
        val code = process.waitFor()
        // The message prefers stderr and falls back to stdout. For example, exit 1 with empty
        // stderr and stdout "Error" ends the message with "Error".
        if (code != 0) error("`$command` exited $code: ${stderr.ifBlank { stdout }.trim()}")
        (stdout + stderr).trim()
    }
}
