package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stop holding the volume.
 */
@Serializable
@SerialName("release_volume_lock")
public data class ReleaseVolumeLock(override val id: String = newCommandId()) : Command
