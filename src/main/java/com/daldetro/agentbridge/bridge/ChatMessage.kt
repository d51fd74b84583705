package com.daldetro.agentbridge.bridge

/**
 * Chat stream entry, either typed by the user ([fromUser]) or received from the agent.
 */
data class ChatMessage(
  val id: String,
  val fromUser: Boolean,
  val text: String,
  /** Reply envelope attached to the message; may be null. */
  val envelope: ReplyEnvelope?,
  val atEpochMs: Long,
)
