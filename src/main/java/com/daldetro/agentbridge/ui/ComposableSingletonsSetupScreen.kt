/*
 * Holds the setup screen's composable content lambdas as vals of one object, so each lambda is
 * built once when the object is first used and the same instance is handed out on every read.
 */
package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambdas used by the setup screen.
 */
object ComposableSingletonsSetupScreen {
    /**
     * The LazyItemScope receiver makes these fit as lazy list item content; each calls its card
     * with no arguments.
     */
    val serverCardItem: @Composable LazyItemScope.() -> Unit = { ServerCard() }
    val updateSettingsCardItem: @Composable LazyItemScope.() -> Unit = { UpdateSettingsCard() }
    /**
     * RowScope receivers match row-scoped content slots such as button content, and each of these
     * lambdas only draws one fixed label.
     */
    val recheckButtonText: @Composable RowScope.() -> Unit = { Text("Re-check") }
    val openSettingsScreenText: @Composable RowScope.() -> Unit = { Text("Open the settings screen") }
    val openSettingsButtonText: @Composable RowScope.() -> Unit = { Text("Open settings") }
    val copyCommandText: @Composable RowScope.() -> Unit = { Text("Copy command") }
    val useShizukuText: @Composable RowScope.() -> Unit = { Text("Use Shizuku") }
    val downloadMissingVoicesText: @Composable RowScope.() -> Unit = { Text("Download the missing voices") }
    val ttsSettingsText: @Composable RowScope.() -> Unit = { Text("Text-to-speech settings") }
    val requestAccessText: @Composable RowScope.() -> Unit = { Text("Request access") }
}
