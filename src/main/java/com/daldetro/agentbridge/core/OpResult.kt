package com.daldetro.agentbridge.core

/**
 * What an enforcer operation did. [CommandBus] turns each into a [CommandOutcome].
 *
 * [enableUi] names the step (usually a Setup card or an adb command) that would make the missing
 * part work.
 */
sealed interface OpResult {
    data object Ok : OpResult

    data class Partial(val done: String, val missing: String, val enableUi: String? = null) : OpResult

    data class Unsupported(val reason: String, val enableUi: String? = null) : OpResult

    data class Failed(val reason: String) : OpResult
}
