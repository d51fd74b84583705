package com.daldetro.agentbridge.enforce

import android.content.Context
import android.content.Intent
import com.daldetro.agentbridge.block.BlockOverlayActivity
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.core.Tier
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.monitor.BridgeService
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.power.PowerButtonGuard
import com.daldetro.agentbridge.telecom.AgentCaller
import com.daldetro.agentbridge.volume.VolumeController

/**
 * Fallback enforcer for a plain install with no elevated privileges.
 *
 * App blocking is a soft block — [BlockOverlayActivity] is put over whatever the user just
 * opened. Volume is held by re-applying it rather than by a real lock.
 *
 * Anything this tier cannot do for real is returned as [OpResult.Unsupported] or
 * [OpResult.Partial] naming the UI path that would fix it.
 */
open class NormalEnforcer(
    protected val context: Context,
    protected val store: Store,
    protected val eventLog: EventLog,
) : Enforcer {

    override val tier: Tier
        get() = Tier.NORMAL

    override val capabilities: Set<Capability>
        get() = buildSet {
            // A soft block needs two things working together: usage access to notice the launch
            // and overlay permission to cover the screen. Missing either one makes it useless,
            // so the capability is withheld entirely rather than advertised and unreliable.
            if (Permissions.hasUsageAccess(context) && Permissions.canDrawOverlays(context)) {
                add(Capability.SOFT_APP_BLOCK)
            }
            // This tier re-applies volume rather than locking it.
            add(Capability.SET_VOLUME)
            // Advertised even though the hold is soft. setVolume reports the soft hold as Partial.
            add(Capability.LOCK_VOLUME)
            add(Capability.RING_AS_CALL)
            add(Capability.RECORD_SHUTDOWN)
            // Only offered when the accessibility guard is enabled.
            if (Permissions.isAccessibilityGuardEnabled(context)) {
                add(Capability.DISMISS_POWER_MENU)
                add(Capability.RESIST_UNINSTALL)
            }
            if (Permissions.isDeviceAdminActive(context)) add(Capability.LOCK_SCREEN)
        }

    override suspend fun blockApps(packages: Set<String>, untilEpochMs: Long): OpResult {
        // Per the interface contract, an empty set clears all blocks. No permission checks apply
        // to clearing.
        if (packages.isEmpty()) return clearAppBlocks()

        // Usage access is checked before overlay. Either failure returns before the store is
        // touched, so an earlier block stays as it was.
        if (!Permissions.hasUsageAccess(context)) {
            return OpResult.Unsupported(
                reason = "Usage access is off, so the app cannot tell which app is in front.",
                enableUi = "Setup → Usage access",
            )
        }
        if (!Permissions.canDrawOverlays(context)) {
            return OpResult.Unsupported(
                reason = "\"Display over other apps\" is off. Android also needs it to let the " +
                    "watchdog put the block screen up from the background.",
                enableUi = "Setup → Display over other apps",
            )
        }

        // Replaces the whole set and deadline rather than merging with the previous block.
        store.update {
            it.copy(blockedPackages = packages, blockUntilEpochMs = untilEpochMs)
        }
        BridgeService.ensureRunning(context)
        return OpResult.Ok
    }

    override suspend fun clearAppBlocks(): OpResult {
        store.update { it.copy(blockedPackages = emptySet(), blockUntilEpochMs = 0L) }
        return OpResult.Ok
    }

    override suspend fun onBlockedAppForeground(packageName: String) {
        // Avoids stacking a second cover while one is already up. Returning here also skips both
        // log entries.
        if (BlockOverlayActivity.isShowing()) return

        // Send the user to HOME first, then put the block screen on top.
        try {
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            // HOME not starting is not a reason to drop the block.
        }

        // A launch that never reaches the screen is logged at every attempt; the note that
        // a launch was covered is throttled per package, but the launch is always covered.
        runCatching { context.startActivity(BlockOverlayActivity.intent(context, packageName)) }
            .onFailure { e ->
                eventLog.record("block_failed", "could not cover $packageName: ${e.message}")
            }

        // Runs even when the cover launch failed, so block_failed can be followed by
        // block_intercept for the same package.
        throttled(packageName) {
            eventLog.record("block_intercept", "covered $packageName")
        }
    }

    override suspend fun setVolume(stream: VolumeStream, level: Int, lock: Boolean): OpResult {
        // A failed set returns before anything is stored, so no hold is recorded for a level that
        // was never applied.
        val result = volume.set(stream, level)
        if (result !is OpResult.Ok) return result

        if (lock) {
            store.update { it.copy(volumeLockStream = stream, volumeLockLevel = level) }
            BridgeService.ensureRunning(context)
            return OpResult.Partial(
                done = "volume set and held",
                missing = "this tier re-applies the volume rather than locking it, so you will " +
                    "see it snap back instead of refusing to move",
            )
        }
        return OpResult.Ok
    }

    override suspend fun releaseVolumeLock(): OpResult {
        // volumeLockLevel is left as it was. Only the stream is cleared.
        store.update { it.copy(volumeLockStream = null) }
        return OpResult.Ok
    }

    override suspend fun setPowerGuard(armed: Boolean, reason: String): OpResult {
        // Saved before any check, so the stored state always matches the request. This holds even
        // when arming comes back only Partial.
        persistPowerGuard(armed, reason)
        if (!armed) return OpResult.Ok

        val menuNote = if (Permissions.isAccessibilityGuardEnabled(context)) {
            ", and the power menu will be closed the moment it opens"
        } else {
            ""
        }
        return OpResult.Partial(
            done = "shutdown recording and boot escalation are armed$menuNote",
            missing = "the power button itself is still live at this tier",
            enableUi = PowerButtonGuard.adbGrantCommand(context),
        )
    }

    /** Hands off to [AgentCaller], which every tier shares. */
    override suspend fun ringAsCall(reason: String): OpResult = AgentCaller.ring(context, reason)

    /** Stores the power-guard state, keeps [BridgeService] running and logs the change. */
    protected fun persistPowerGuard(armed: Boolean, reason: String) {
        store.update {
            // The reason is kept only while armed. Disarming blanks it.
            it.copy(
                powerGuardArmed = armed,
                powerGuardReason = if (armed) reason else "",
            )
        }
        BridgeService.ensureRunning(context)
        eventLog.record(
            if (armed) "power_guard_armed" else "power_guard_disarmed",
            if (armed) reason.ifBlank { "no reason given" } else "released"
        )
    }

    private val volume = VolumeController(context)

    /**
     * Last log time per package, held in memory only. It starts empty for each instance, and
     * entries are never removed.
     */
    private val interceptLog = mutableMapOf<String, Long>()

    /**
     * Runs [record] at most once per [THROTTLE_MS] for a given [key].
     *
     * A blocked app gets reopened obsessively, and logging each reopen would fill the log with
     * nothing.
     */
    private inline fun throttled(key: String, record: () -> Unit) {
        val now = System.currentTimeMillis()
        // A missing key counts as 0, so the first intercept always logs. For example, after a log
        // at 1,000 ms, a reopen at 25,000 ms is 24,000 ms later and is skipped, while one at
        // 31,000 ms logs.
        if (now - (interceptLog[key] ?: 0L) < THROTTLE_MS) return
        interceptLog[key] = now
        record()
    }

    private companion object {
        const val THROTTLE_MS = 30_000L
    }
}
