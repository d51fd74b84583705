package com.daldetro.agentbridge.core

import android.util.Log
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.enforce.Enforcer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Dispatches typed [Command]s to the [Enforcer] and publishes a uniform
 * [CommandOutcome] for each. Every command produces an outcome, including
 * [CommandOutcome.Status.UNSUPPORTED] and [CommandOutcome.Status.PARTIAL].
 *
 * [enforcerProvider] is asked for the current enforcer on every command.
 */
class CommandBus(
    private val enforcerProvider: () -> Enforcer,
    private val eventLog: EventLog,
    private val scope: CoroutineScope,
) {
    /** Hot stream of every outcome. */
    private val _outcomes = MutableSharedFlow<CommandOutcome>(replay = 16)
    /**
     * Late collectors still get the last 16 outcomes; older ones drop out.
     */
    val outcomes: SharedFlow<CommandOutcome> = _outcomes.asSharedFlow()

    /**
     * Submit a command from any source and return immediately (fire-and-forget).
     * The outcome is published on [outcomes] once execution completes.
     */
    fun submit(command: Command, source: String) {
        // If scope is already cancelled, the command never runs and no outcome is published.
        scope.launch {
            dispatch(command, source)
        }
    }

    /**
     * Execute [command] and return its outcome. The outcome is also recorded
     * in the event log and published on [outcomes].
     */
    suspend fun dispatch(command: Command, source: String): CommandOutcome {
        // Resolved per command, so a replaced enforcer applies from the next dispatch.
        val enforcer = enforcerProvider()
        // Any throw becomes Failed, so the log and outcome steps still run.
        val result = try {
            when (command) {
                is BlockApps -> enforcer.blockApps(command.packages, command.untilEpochMs)
                is ClearAppBlocks -> enforcer.clearAppBlocks()
                is SetVolume -> enforcer.setVolume(command.stream, command.level, command.lock)
                is ReleaseVolumeLock -> enforcer.releaseVolumeLock()
                is SetPowerGuard -> enforcer.setPowerGuard(command.armed, command.reason)
                is CallMe -> enforcer.ringAsCall(command.reason)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "command ${command.kind} threw", t)
            // A null message falls back to the exception class name.
            OpResult.Failed(t.message ?: t.javaClass.simpleName)
        }

        val outcome = result.toOutcome(command, enforcer.tier)

        // Record every outcome, not just failures.
        eventLog.record(
            "command",
            buildString {
                append("[$source] ${command.kind} → ${outcome.status}")
                outcome.detail?.let { append(" — $it") }
            },
        )
        // Emitted after logging; may suspend while a slow collector holds the buffer.
        _outcomes.emit(outcome)
        return outcome
    }

    /**
     * Partial detail joins both parts, e.g. applied "volume set" and missing "lock unavailable"
     * give "volume set — but lock unavailable".
     */
    private fun OpResult.toOutcome(command: Command, tier: Tier) = CommandOutcome(
        command.id,
        command.kind,
        when (this) {
            is OpResult.Ok -> CommandOutcome.Status.APPLIED
            is OpResult.Partial -> CommandOutcome.Status.PARTIAL
            is OpResult.Unsupported -> CommandOutcome.Status.UNSUPPORTED
            is OpResult.Failed -> CommandOutcome.Status.FAILED
        },
        tier.name,
        System.currentTimeMillis(),
        when (this) {
            is OpResult.Ok -> null
            is OpResult.Partial -> "$done — but $missing"
            is OpResult.Unsupported -> reason
            is OpResult.Failed -> reason
        },
        when (this) {
            is OpResult.Partial -> enableUi
            is OpResult.Unsupported -> enableUi
            else -> null
        },
    )

    private companion object { const val TAG = "CommandBus" }
}
