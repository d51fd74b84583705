/*
 * Serializable chat payload of text, defaulting to thread "main" and type tag "chat".
 */
package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

@Serializable
data class ChatFrame(
  val text: String,
  val threadId: String = "main",
  val t: String = "chat",
)
