package com.daldetro.agentbridge.update

/**
 * What the updater is doing right now.
 */
sealed interface UpdateState {
    /** Rest state. */
    data object Idle : UpdateState

    data object Checking : UpdateState

    /** Last check completed and the app is current. */
    data class UpToDate(val currentVersionName: String) : UpdateState

    data class Available(val manifest: UpdateManifest) : UpdateState

    /**
     * The manifest travels with the progress, so the target update stays known through download
     * and install.
     */
    data class Downloading(val percent: Int, val manifest: UpdateManifest) : UpdateState

    data class Installing(val manifest: UpdateManifest) : UpdateState

    data class Failed(val reason: String) : UpdateState
}
