@file:JvmName("CommandKt")

package com.daldetro.agentbridge.core

import java.util.UUID

/** Mint a short command id: the first 8 characters of a random UUID. */
fun newCommandId(): String = UUID.randomUUID().toString().take(8)

/** Stable machine name for a command, used in logs and outcomes. */
val Command.kind: String
    get() = when (this) {
        is BlockApps -> "block_apps"
        is ClearAppBlocks -> "clear_app_blocks"
        is SetVolume -> "set_volume"
        is ReleaseVolumeLock -> "release_volume_lock"
        is SetPowerGuard -> "set_power_guard"
        is CallMe -> "call_me"
    }
