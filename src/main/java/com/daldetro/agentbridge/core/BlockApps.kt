package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Block the given [packages] until [untilEpochMs].
 */
@Serializable
@SerialName("block_apps")
public data class BlockApps(
    val packages: Set<String>, val untilEpochMs: Long, override val id: String = newCommandId()
) : Command
