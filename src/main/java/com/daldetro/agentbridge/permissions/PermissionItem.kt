package com.daldetro.agentbridge.permissions

import android.content.Intent

/**
 * One permission row; key identifies it, and intent and adbCommand may both be null.
 */
data class PermissionItem(
    val key: String,
    val title: String,
    val why: String,
    val granted: Boolean,
    val required: Boolean,
    /** Settings intent to fix it, or null if there is none. */
    val intent: Intent? = null,
    /** ADB command that grants it, or null. */
    val adbCommand: String? = null,
)
