package com.daldetro.agentbridge.core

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
