package com.daldetro.agentbridge.update

import kotlinx.serialization.Serializable

/**
 * Update metadata describing the newest available build of Agent Bridge.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null,
    /** Release notes. */
    val notes: String = "",
)
