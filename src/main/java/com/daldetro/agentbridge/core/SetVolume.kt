package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Set [stream] to [level], holding it there when [lock] is true.
 */
@Serializable
@SerialName("set_volume")
public data class SetVolume(
    val stream: VolumeStream, val level: Int, val lock: Boolean, override val id: String = newCommandId()
) : Command
