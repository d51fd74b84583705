/*
 * Serializable command tagged "clear_app_blocks" that carries only an id, which defaults to
 * newCommandId().
 */
package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clear_app_blocks")
public data class ClearAppBlocks(override val id: String = newCommandId()) : Command
