package com.daldetro.agentbridge.enforce

import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.core.Tier
import com.daldetro.agentbridge.core.VolumeStream

/**
 * Performs the device operations the agent asks for.
 *
 * There are several implementations and [EnforcerFactory] picks the strongest one this device
 * currently supports. Callers should lean on [capabilities] rather than on the concrete class —
 * a weaker tier returns [OpResult.Unsupported] or [OpResult.Partial] for anything it cannot do.
 */
interface Enforcer {

    /**
     * Fixed by the implementing class. Callers still go by capabilities, because what a tier can
     * do depends on permissions granted at runtime.
     */
    val tier: Tier

    /** Runtime probe of what this tier can do on this device right now. */
    val capabilities: Set<Capability>

    /**
     * Stop the listed packages from reaching the foreground until [untilEpochMs].
     *
     * An empty [packages] set means "clear all blocks" and is equivalent to [clearAppBlocks].
     */
    suspend fun blockApps(packages: Set<String>, untilEpochMs: Long): OpResult

    /**
     * Empties the block list and zeroes the deadline. blockApps with an empty set routes here.
     */
    suspend fun clearAppBlocks(): OpResult

    /** Set a stream's volume to [level], optionally holding it there. */
    suspend fun setVolume(stream: VolumeStream, level: Int, lock: Boolean): OpResult

    /**
     * In the Normal tier this only clears the held stream. The current level is left where it is.
     */
    suspend fun releaseVolumeLock(): OpResult

    /** Arm or disarm the power-button guard. */
    suspend fun setPowerGuard(armed: Boolean, reason: String): OpResult

    /** Make the phone ring as an incoming call with a custom reason shown on screen. */
    suspend fun ringAsCall(reason: String): OpResult

    /**
     * Called when a blocked package reaches the foreground. Implementations differ: Shizuku
     * force-stops the app, the overlay tiers cover it.
     */
    suspend fun onBlockedAppForeground(packageName: String)
}
