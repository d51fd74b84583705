package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

/** A launchable app on this device. */
@Serializable
data class InstalledApp(val label: String, val pkg: String)
