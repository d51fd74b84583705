package com.daldetro.agentbridge.volume

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.daldetro.agentbridge.core.OpResult
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.permissions.Permissions

/**
 * Thin wrapper over [AudioManager] for the four supported streams. Returns
 * [OpResult]s instead of throwing on a refused change.
 *
 * - The device may settle on a different level than the one requested, so
 *   [set] re-reads [currentLevel] and reports the mismatch.
 * - Setting the ring or notification stream to 0 ("silent") without Do Not
 *   Disturb access is reported as [OpResult.Unsupported], pointing at Setup.
 */
class VolumeController(private val context: Context) {

    /**
     * May be null; every method then falls back to 0 or a Failed result rather than throwing.
     */
    private val audio: AudioManager? =
        context.getSystemService(AudioManager::class.java)

    /** The top of the range for [stream], or 0 if there is no [AudioManager]. */
    fun maxLevel(stream: VolumeStream): Int =
        audio?.getStreamMaxVolume(stream.androidStream) ?: 0

    /**
     * Current level of [stream] as the audio framework reports it, or 0 if there
     * is no [AudioManager].
     */
    fun currentLevel(stream: VolumeStream): Int =
        audio?.getStreamVolume(stream.androidStream) ?: 0

    /**
     * Request [level] on [stream], clamped to `[0, maxLevel]`.
     *
     * Flags are 0 so no system volume UI is shown for the change.
     *
     * Afterwards the level is read back; a mismatch is reported as a failure.
     */
    fun set(stream: VolumeStream, level: Int): OpResult {
        val manager = audio ?: return OpResult.Failed("No AudioManager on this device.")
        // Example: with maxLevel 15, a request of 20 becomes 15 and -3 becomes 0.
        val clamped = level.coerceIn(0, maxLevel(stream))

        // Driving ring or notification to absolute zero needs Do Not Disturb access.
        if (clamped == 0 && stream.silencingNeedsPolicyAccess &&
            !Permissions.hasNotificationPolicyAccess(context)
        ) {
            // Checked before touching the framework, so a refused silence leaves the current level
            // unchanged.
            return OpResult.Unsupported(
                "Silencing the ${stream.label} stream needs Do Not Disturb access.",
                "Setup → Do Not Disturb access",
            )
        }

        return try {
            manager.setStreamVolume(stream.androidStream, clamped, 0)
            val settled = currentLevel(stream)
            // Any difference, even one step, counts as failure; the level the device kept is left
            // in place.
            if (settled == clamped) {
                OpResult.Ok
            } else {
                // The device kept a different level than the one requested.
                OpResult.Failed(
                    "Asked for $clamped on ${stream.label}, device settled on $settled."
                )
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "denied setting ${stream.label} volume", e)
            // A refusal is treated as a permissions gap, so it points at the same Setup step as
            // the silencing check.
            OpResult.Unsupported(
                "The system refused the volume change for ${stream.label}.",
                "Setup → Do Not Disturb access",
            )
        }
    }

    /**
     * If [stream] has drifted from [level], set it back.
     *
     * Returns true if it had to act.
     */
    fun reassertIfDrifted(stream: VolumeStream, level: Int): Boolean {
        // Exact comparison: a level above maxLevel or below 0 never matches, so every call
        // re-requests the clamped value and returns true.
        if (currentLevel(stream) == level) return false
        set(stream, level)
        return true
    }

    private companion object {
        const val TAG = "VolumeController"
    }
}

/** The Android stream constant for this stream. */
val VolumeStream.androidStream: Int
    get() = when (this) {
        VolumeStream.MUSIC -> AudioManager.STREAM_MUSIC
        VolumeStream.RING -> AudioManager.STREAM_RING
        VolumeStream.ALARM -> AudioManager.STREAM_ALARM
        VolumeStream.NOTIFICATION -> AudioManager.STREAM_NOTIFICATION
    }

/** Human name for messages. */
val VolumeStream.label: String
    get() = when (this) {
        VolumeStream.MUSIC -> "media"
        VolumeStream.RING -> "ringer"
        VolumeStream.ALARM -> "alarm"
        VolumeStream.NOTIFICATION -> "notification"
    }

/** Streams that can only be set to 0 with Do Not Disturb access. */
private val VolumeStream.silencingNeedsPolicyAccess: Boolean
    get() = this == VolumeStream.RING || this == VolumeStream.NOTIFICATION
