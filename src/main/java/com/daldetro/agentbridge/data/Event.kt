/*
 * One timestamped entry, written by EventLog as one JSON line.
 */
package com.daldetro.agentbridge.data

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val atEpochMs: Long,
    val kind: String,
    val detail: String,
)
