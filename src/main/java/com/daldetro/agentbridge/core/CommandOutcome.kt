package com.daldetro.agentbridge.core

/** The uniform result [CommandBus] publishes for every command. */
data class CommandOutcome(
    val id: String,
    val kind: String,
    val status: Status,
    val tier: String,
    val atEpochMs: Long,
    val detail: String?,
    val howToEnable: String?,
) {
    enum class Status { APPLIED, PARTIAL, UNSUPPORTED, FAILED }
}
