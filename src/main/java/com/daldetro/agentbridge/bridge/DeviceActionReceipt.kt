/*
 * Serializable result of one command: its status, plus optional detail and howToEnable text.
 */
package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

@Serializable
data class DeviceActionReceipt(
    val command: String,
    val status: String,
    val detail: String? = null,
    val howToEnable: String? = null,
)
