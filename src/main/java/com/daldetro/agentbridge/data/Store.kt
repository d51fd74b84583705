/*
 * Keeps one GuardState in memory and mirrors it to a private SharedPreferences file. The state is
 * read once at construction by load, then each change goes through update, which applies the
 * caller's transform, writes every field with save and only then publishes the result. Collectors
 * observe state, and no other method here writes the preferences, so the file and the flow hold
 * the same value after each update returns.
 */
package com.daldetro.agentbridge.data

import android.content.Context
import android.content.SharedPreferences
import com.daldetro.agentbridge.core.VolumeStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for guard state, persisted in SharedPreferences and
 * exposed as a [StateFlow].
 */
class Store(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("agent_bridge_state", Context.MODE_PRIVATE)

    /**
     * load reads prefs during construction, so prefs must be declared and initialised above this
     * line.
     */
    private val _state = MutableStateFlow(load())
    /**
     * Read-only view, so callers can only change state through update.
     */
    val state: StateFlow<GuardState> = _state.asStateFlow()

    /**
     * The new state is saved before it is published, so collectors never see a value that has not
     * been written. Updates run one at a time, so none transforms a state that another replaces.
     */
    @Synchronized
    fun update(transform: (GuardState) -> GuardState) {
        // The transform gets the latest published state and must return a complete copy; any field
        // it leaves alone is written back unchanged.
        val next = transform(_state.value)
        // save uses commit, so the calling thread blocks until the write finishes.
        save(next)
        _state.value = next
    }

    /**
     * Missing keys fall back to the same defaults as the GuardState constructor. A missing stream
     * name, or one that matches no VolumeStream entry, yields null, so the volume lock reads as
     * unset. toSet gives the state its own copy of the stored set.
     */
    private fun load() = GuardState(
        blockedPackages = prefs.getStringSet(KEY_BLOCKED, emptySet())?.toSet() ?: emptySet(),
        blockUntilEpochMs = prefs.getLong(KEY_BLOCK_UNTIL, 0L),
        powerGuardArmed = prefs.getBoolean(KEY_POWER_ARMED, false),
        powerGuardReason = prefs.getString(KEY_POWER_REASON, "") ?: "",
        volumeLockStream = prefs.getString(KEY_VOL_STREAM, null)
            ?.let { s -> VolumeStream.entries.firstOrNull { it.name == s } },
        volumeLockLevel = prefs.getInt(KEY_VOL_LEVEL, 0),
        alarmHour = prefs.getInt(KEY_ALARM_HOUR, 7),
        alarmMinute = prefs.getInt(KEY_ALARM_MINUTE, 0),
        alarmGuardEnabled = prefs.getBoolean(KEY_ALARM_ENABLED, false),
        pendingBypassEscalation = prefs.getBoolean(KEY_PENDING_ESCALATION, false),
        uninstallGuardEnabled = prefs.getBoolean(KEY_UNINSTALL_GUARD, false),
        updateManifestUrl = prefs.getString(KEY_UPDATE_URL, "") ?: "",
        lastUpdateCheckMs = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L),
        serverUrl = prefs.getString(KEY_SERVER_URL, "") ?: "",
        pairingToken = prefs.getString(KEY_PAIRING_TOKEN, "") ?: ""
    )

    private fun save(s: GuardState) {
        // All fields go into one editor, so a single commit replaces them together; a null
        // volumeLockStream removes its key, which load then reads back as null.
        prefs.edit()
            .putStringSet(KEY_BLOCKED, s.blockedPackages)
            .putLong(KEY_BLOCK_UNTIL, s.blockUntilEpochMs)
            .putBoolean(KEY_POWER_ARMED, s.powerGuardArmed)
            .putString(KEY_POWER_REASON, s.powerGuardReason)
            .putString(KEY_VOL_STREAM, s.volumeLockStream?.name)
            .putInt(KEY_VOL_LEVEL, s.volumeLockLevel)
            .putInt(KEY_ALARM_HOUR, s.alarmHour)
            .putInt(KEY_ALARM_MINUTE, s.alarmMinute)
            .putBoolean(KEY_ALARM_ENABLED, s.alarmGuardEnabled)
            .putBoolean(KEY_PENDING_ESCALATION, s.pendingBypassEscalation)
            .putString(KEY_UPDATE_URL, s.updateManifestUrl)
            .putLong(KEY_LAST_UPDATE_CHECK, s.lastUpdateCheckMs)
            .putBoolean(KEY_UNINSTALL_GUARD, s.uninstallGuardEnabled)
            .putString(KEY_SERVER_URL, s.serverUrl)
            .putString(KEY_PAIRING_TOKEN, s.pairingToken)
            .commit() // synchronous write
    }

    /**
     * These names are the stored format; renaming one makes load miss the old value and fall back
     * to its default.
     */
    private companion object {
        const val KEY_BLOCKED = "blocked_packages"
        const val KEY_BLOCK_UNTIL = "block_until"
        const val KEY_POWER_ARMED = "power_guard_armed"
        const val KEY_POWER_REASON = "power_guard_reason"
        const val KEY_VOL_STREAM = "volume_lock_stream"
        const val KEY_VOL_LEVEL = "volume_lock_level"
        const val KEY_ALARM_HOUR = "alarm_hour"
        const val KEY_ALARM_MINUTE = "alarm_minute"
        const val KEY_ALARM_ENABLED = "alarm_guard_enabled"
        const val KEY_PENDING_ESCALATION = "pending_bypass_escalation"
        const val KEY_UPDATE_URL = "update_manifest_url"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        const val KEY_UNINSTALL_GUARD = "uninstall_guard_enabled"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_PAIRING_TOKEN = "pairing_token"
    }
}
