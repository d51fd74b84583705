/*
 * Renders the event log's recent list as a scrolling list where each entry shows its kind in a
 * colour picked by tone, its detail text and a formatted timestamp. LogScreen collects
 * container.eventLog.recent as lifecycle-aware state, so the screen recomposes whenever that flow
 * emits. An empty list swaps the whole list for a single hint. tone maps known kind strings to the
 * error, primary or muted colour.
 */
package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldetro.agentbridge.container
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lists the recent events from the event log. */
@Composable
internal fun LogScreen() {
    val container = LocalContext.current.container
    val recent by container.eventLog.recent.collectAsStateWithLifecycle()
    // The formatter uses the device locale and is rebuilt on each recomposition. For example, an
    // event at 3 March 14:05:09 local time shows as "Mar 3, 14:05:09" in an English locale.
    val timeFormat = SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault())

    if (recent.isEmpty()) {
        Column(Modifier.padding(32.dp)) {
            Text(
                text = "Nothing yet. Arm a guard and the record starts here.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The early return keeps the LazyColumn out of composition while there are no events.
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Each key joins the timestamp and the list position, so two events sharing one atEpochMs
        // still get distinct keys. An event's key changes when its index shifts.
        recent.forEachIndexed { index, event ->
            item(key = "${event.atEpochMs}-$index") {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = event.kind,
                        style = MaterialTheme.typography.labelLarge,
                        color = tone(event.kind),
                    )
                    Text(
                        text = event.detail,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = timeFormat.format(Date(event.atEpochMs)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The divider sits inside each item, so the last entry has one below it as well.
                HorizontalDivider()
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive. Any kind outside both groups, including an unknown string,
 * gets the muted onSurfaceVariant colour.
 */
@Composable
private fun tone(kind: String): Color = when (kind) {
    "shutdown_during_guard", "block_failed", "bypass_escalation" -> MaterialTheme.colorScheme.error
    "power_guard_armed", "block_intercept", "power_menu_dismissed", "screen_locked" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
