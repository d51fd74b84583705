package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ring the phone, giving a [reason].
 */
@Serializable
@SerialName("call_me")
public data class CallMe(val reason: String, override val id: String = newCommandId()) : Command
