package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Snapshot of a device's state.
 *
 * - `blockedUntilEpochMs` and `batteryPercent` may be null.
 */
@Serializable
data class DeviceState(
    val deviceId: String,
    val label: String,
    val tier: String,
    val capabilities: List<String>,
    val appVersion: String,
    val androidSdk: Int,
    val blockedPackages: List<String>,
    val blockedUntilEpochMs: Long?,
    val powerGuardArmed: Boolean,
    val powerGuardReason: String,
    val volumeLocked: Boolean,
    val batteryPercent: Int?,
    val lastSeenEpochMs: Long,
    val installedApps: List<InstalledApp>,
)
