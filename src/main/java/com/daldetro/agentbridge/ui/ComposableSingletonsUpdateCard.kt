/*
 * Keeps the update card's fixed labels and its confirmation note as lambdas held once in one
 * object, so every read returns the same instance.
 */
package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambdas used by the update card.
 */
object ComposableSingletonsUpdateCard {
    val allowInstallingAppsText: @Composable RowScope.() -> Unit = { Text("Allow installing apps") }
    val updateNowText: @Composable RowScope.() -> Unit = { Text("Update now") }
    /**
     * Unlike the labels, this takes a ColumnScope receiver, so it can only be passed as
     * column-scoped content.
     */
    val confirmSystemPromptNote: @Composable ColumnScope.() -> Unit = {
        Note("Confirm the system prompt to finish.")
    }
    val checkForUpdatesText: @Composable RowScope.() -> Unit = { Text("Check for updates") }
    /**
     * No receiver, so it fits a slot typed as a plain composable with no scope.
     */
    val overrideUrlLabel: @Composable () -> Unit = { Text("Override URL (blank = use the built-in one)") }
    val saveText: @Composable RowScope.() -> Unit = { Text("Save") }
}
