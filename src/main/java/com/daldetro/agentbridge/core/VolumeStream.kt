package com.daldetro.agentbridge.core

import kotlinx.serialization.Serializable

/** Audio streams that can be addressed. */
@Serializable
enum class VolumeStream {
    /**
     * Serialized by name, so renaming an entry breaks values already encoded.
     */
    MUSIC,
    RING,
    ALARM,
    NOTIFICATION,
}
