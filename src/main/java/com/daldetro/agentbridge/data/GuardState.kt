/*
 * Holds every guard setting as one immutable value; a timed app block counts only while its
 * package set is non-empty and its end time still lies ahead.
 */
package com.daldetro.agentbridge.data

import com.daldetro.agentbridge.core.VolumeStream

data class GuardState(
    val blockedPackages: Set<String> = emptySet(),
    val blockUntilEpochMs: Long = 0L,           // 0 = no timed block
    val powerGuardArmed: Boolean = false,
    val powerGuardReason: String = "",
    val volumeLockStream: VolumeStream? = null,
    val volumeLockLevel: Int = 0,
    val alarmHour: Int = 7,
    val alarmMinute: Int = 0,
    val alarmGuardEnabled: Boolean = false,
    val pendingBypassEscalation: Boolean = false,
    val uninstallGuardEnabled: Boolean = false,
    val updateManifestUrl: String = "",
    val lastUpdateCheckMs: Long = 0L,
    val serverUrl: String = "",
    val pairingToken: String = ""
) {
    /**
     * With blockUntilEpochMs 1000, nowMs 999 gives true but nowMs 1000 gives false because the
     * comparison is strict; the default 0 is never ahead of a real clock.
     */
    fun appBlockActive(nowMs: Long) =
        blockedPackages.isNotEmpty() && blockUntilEpochMs > nowMs
}
