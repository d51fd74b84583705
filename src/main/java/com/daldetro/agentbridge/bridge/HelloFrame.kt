/*
 * Serializable greeting message pairing a role and token with optional device state.
 */
package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Input lacking t still decodes, taking the default "hello".
 */
@Serializable
data class HelloFrame(
  val role: String,
  val token: String,
  val state: DeviceState?,
  val t: String = "hello",
)
