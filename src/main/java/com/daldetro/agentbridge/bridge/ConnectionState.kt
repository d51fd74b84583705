/*
 * Closed set of connection states: Connecting carries an attempt count, Waiting carries a reason
 * and a retry delay in milliseconds, and Refused carries only a reason.
 */
package com.daldetro.agentbridge.bridge

sealed interface ConnectionState {
  data object Idle : ConnectionState
  data object Unconfigured : ConnectionState
  data object Connected : ConnectionState
  data class Connecting(val attempt: Int) : ConnectionState
  data class Waiting(val reason: String, val retryInMs: Long) : ConnectionState
  data class Refused(val reason: String) : ConnectionState
}
