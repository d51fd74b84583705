package com.daldetro.agentbridge.power

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.daldetro.agentbridge.core.OpResult

/**
 * Disables the hardware power button's long-press actions via the `Settings.Global` power-button
 * keys. This needs WRITE_SECURE_SETTINGS.
 *
 * Some ROMs ignore these keys; the accessibility layer is the fallback there.
 */
object PowerButtonGuard {

    private const val TAG = "PowerButtonGuard"

    // Values of the power-button settings.
    private const val BEHAVIOUR_NOTHING = 0
    private const val BEHAVIOUR_GLOBAL_ACTIONS = 1

    const val KEY_LONG_PRESS = "power_button_long_press"
    const val KEY_VERY_LONG_PRESS = "power_button_very_long_press"

    private const val PREF_SAVED_LONG = "saved_long_press"
    private const val PREF_SAVED_VERY_LONG = "saved_very_long_press"

    fun canWriteSecureSettings(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    /** The adb command that grants WRITE_SECURE_SETTINGS to this app. */
    fun adbGrantCommand(context: Context): String =
        "adb shell pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"

    /**
     * Disable the button, remembering what it was first so it can be put back exactly.
     */
    fun disarmPowerButton(context: Context): OpResult {
        if (!canWriteSecureSettings(context)) {
            return OpResult.Unsupported(
                reason = "WRITE_SECURE_SETTINGS is not granted, so the power button cannot be " +
                    "disabled on this device.",
                enableUi = adbGrantCommand(context),
            )
        }

        // This must run before the writes so it saves the pre-guard values.
        rememberOriginals(context)

        val wroteLong = write(context, KEY_LONG_PRESS, BEHAVIOUR_NOTHING)
        // Both keys are always attempted, even when the long-press write fails.
        val wroteVeryLong = write(context, KEY_VERY_LONG_PRESS, BEHAVIOUR_NOTHING)

        // If only the very-long-press write succeeds, the result is still Failed, because
        // long-press is what isPowerButtonDisarmed checks.
        return when {
            wroteLong && wroteVeryLong -> OpResult.Ok
            wroteLong -> OpResult.Partial(
                done = "long-press power is disabled",
                missing = "the 3.5-second very-long-press could not be changed on this ROM",
            )
            else -> OpResult.Failed(
                "The device accepted the permission but ignored the setting. This ROM likely " +
                    "routes the side key through its own settings (common on Samsung One UI) — the " +
                    "accessibility layer is the fallback here.",
            )
        }
    }

    /** Put the power menu back the way we found it. Same permission requirement. */
    fun restorePowerButton(context: Context): OpResult {
        if (!canWriteSecureSettings(context)) {
            // Without the permission nothing could have been changed, so there is nothing to undo.
            return OpResult.Ok
        }
        val prefs = prefs(context)
        // A missing saved value restores to the power menu (1), not to nothing.
        val long = prefs.getInt(PREF_SAVED_LONG, GLOBAL_ACTION_DEFAULT)
        val veryLong = prefs.getInt(PREF_SAVED_VERY_LONG, GLOBAL_ACTION_DEFAULT)

        // This short-circuits: if long-press fails to restore, the very-long-press key is left
        // untouched.
        // Once both are back, the saved values are dropped, so the next disarm saves the settings of
        // that time.
        return if (write(context, KEY_LONG_PRESS, long) && write(context, KEY_VERY_LONG_PRESS, veryLong)) {
            prefs.edit().remove(PREF_SAVED_LONG).remove(PREF_SAVED_VERY_LONG).apply()
            OpResult.Ok
        } else OpResult.Failed("Could not restore the power button.")
    }

    /**
     * Only the long-press key decides this. An unset key reads as null, which counts as not
     * disarmed.
     */
    fun isPowerButtonDisarmed(context: Context): Boolean =
        read(context, KEY_LONG_PRESS) == BEHAVIOUR_NOTHING

    /**
     * If no guard is armed while the button is still disabled, the power menu is gone for no
     * reason, so it gets restored. Safe to call repeatedly.
     */
    fun reconcile(context: Context, armed: Boolean) {
        if (!canWriteSecureSettings(context)) return
        // Once long-press reads anything but 0, this is a no-op, which is why repeated calls are
        // harmless.
        if (!armed && isPowerButtonDisarmed(context)) {
            val result = restorePowerButton(context)
            Log.w(TAG, "power button was disabled with no guard armed; restored: $result")
        }
    }

    /** What each of the two keys currently does. */
    fun describeCurrent(context: Context): String {
        val long = read(context, KEY_LONG_PRESS)
        val veryLong = read(context, KEY_VERY_LONG_PRESS)
        fun name(value: Int?) = when (value) {
            BEHAVIOUR_NOTHING -> "nothing"
            BEHAVIOUR_GLOBAL_ACTIONS -> "power menu"
            4 -> "voice assist"
            5 -> "assistant"
            null -> "not set on this ROM"
            else -> "unknown ($value)"
        }
        return "long-press=${name(long)}, very-long-press=${name(veryLong)}"
    }

    private const val GLOBAL_ACTION_DEFAULT = BEHAVIOUR_GLOBAL_ACTIONS

    // -----------------------------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------------------------

    private fun rememberOriginals(context: Context) {
        val prefs = prefs(context)
        // Without this, a second disarm would save the already-zeroed keys, and restore would put
        // back 0 (nothing).
        if (prefs.contains(PREF_SAVED_LONG)) return // keep the first record, not the second
        prefs.edit()
            .putInt(PREF_SAVED_LONG, read(context, KEY_LONG_PRESS) ?: GLOBAL_ACTION_DEFAULT)
            .putInt(PREF_SAVED_VERY_LONG, read(context, KEY_VERY_LONG_PRESS) ?: GLOBAL_ACTION_DEFAULT)
            .apply()
    }

    private fun read(context: Context, key: String): Int? =
        runCatching { Settings.Global.getInt(context.contentResolver, key) }.getOrNull()

    private fun write(context: Context, key: String, value: Int): Boolean {
        return try {
            Settings.Global.putInt(context.contentResolver, key, value)
            // Verifying by reading back is the only proof; some ROMs accept the put and ignore it.
            read(context, key) == value
        } catch (e: SecurityException) {
            Log.w(TAG, "denied writing $key", e)
            false
        } catch (e: Exception) {
            Log.w(TAG, "failed writing $key", e)
            false
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("power_guard", Context.MODE_PRIVATE)
}
