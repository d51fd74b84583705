package com.daldetro.agentbridge.block

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable-lambda instance for the "Go home" button content of
 * [BlockOverlayActivity], so it is not re-created on each recomposition.
 */
object BlockOverlayActivityComposableSingletons {
  /**
   * Held once in this object, so every caller receives the same lambda instance.
   */
  val goHomeLambda: @Composable RowScope.() -> Unit =
    @Composable { Text("Go home") }
}
