package com.daldetro.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Arm or disarm the power-off guard, giving a [reason].
 */
@Serializable
@SerialName("set_power_guard")
public data class SetPowerGuard(
    val armed: Boolean, val reason: String = "", override val id: String = newCommandId()
) : Command
