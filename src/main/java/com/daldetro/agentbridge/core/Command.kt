package com.daldetro.agentbridge.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Typed, serializable commands. The [CommandBus] dispatches each to the
 * [com.daldetro.agentbridge.enforce.Enforcer].
 *
 * Implemented by [BlockApps], [CallMe], [ClearAppBlocks], [ReleaseVolumeLock],
 * [SetPowerGuard] and [SetVolume].
 */
@Serializable
sealed interface Command {
    /**
     * Copied into each outcome so callers can match results to submissions.
     */
    val id: String
}

/** Mint a short command id: the first 8 characters of a random UUID. */
fun newCommandId(): String = UUID.randomUUID().toString().take(8)

/** Stable machine name for a command, used in logs and outcomes. */
val Command.kind: String
    get() = when (this) {
        is BlockApps -> "block_apps"
        is ClearAppBlocks -> "clear_app_blocks"
        is SetVolume -> "set_volume"
        is ReleaseVolumeLock -> "release_volume_lock"
        is SetPowerGuard -> "set_power_guard"
        is CallMe -> "call_me"
    }
