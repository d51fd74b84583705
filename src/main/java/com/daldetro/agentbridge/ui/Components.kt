/*
 * Shared Compose building blocks for the app's screens, plus two plain Context helpers.
 * SectionCard is the frame the smaller pieces sit inside, and BehaviorGuide is built from one
 * SectionCard holding one Note per capability. FullScreenNotice stands apart: it applies
 * AgentBridgeTheme and fills the whole screen itself, so an activity can use it as its entire
 * content. launchSettings and copyToClipboard need no composition and report their outcome with a
 * toast.
 */
package com.daldetro.agentbridge.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.ui.theme.AgentBridgeTheme

/** A titled card with an optional explanation under the title. */
@Composable
fun SectionCard(title: String, body: String? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    // The card spans the full width with a 16 dp side margin. The 8 dp vertical padding on every
    // card adds up to 16 dp between two stacked cards.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // spacedBy(8.dp) puts gaps only between children, so a card with no body and empty content
        // shows just its title.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // A null body adds no Text at all, not an empty line.
            body?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            content()
        }
    }
}

/** A line of text whose colour follows its [tone]. */
@Composable
internal fun Note(text: String, tone: NoteTone = NoteTone.NEUTRAL) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = when (tone) {
            // GOOD takes the primary colour and WARN the error colour, so the tones follow
            // whatever colour scheme the theme supplies.
            NoteTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
            NoteTone.GOOD -> MaterialTheme.colorScheme.primary
            NoteTone.WARN -> MaterialTheme.colorScheme.error
        },
    )
}

/** A label, the current value, and − / + buttons. */
@Composable
fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all leftover space, pushing both buttons and the value to the
        // right edge. The value is shown exactly as given, so any bounds must be kept by onMinus
        // and onPlus.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        OutlinedButton(onClick = onMinus) { Text("−") }
        Text(value, Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onPlus) { Text("+") }
    }
}

/** A label with a switch; the whole row toggles. */
@Composable
fun ToggleRow(label: String, checked: Boolean, enabled: Boolean = true, onToggle: (Boolean) -> Unit) {
    // The row, not the switch, carries toggleable with Role.Switch, so a tap anywhere on the row
    // calls onToggle with the opposite of checked.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null onCheckedChange leaves the switch display-only, so taps pass to the row and each
        // tap fires onToggle once.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** How the guards behave, in the capabilities' own words. */
@Composable
fun BehaviorGuide() {
    SectionCard(title = "How the guards behave") {
        // The eight capabilities appear in this fixed order, and each line is built from that
        // capability's label and blurb.
        listOf(
            Capability.SOFT_APP_BLOCK, Capability.HARD_APP_BLOCK, Capability.LOCK_VOLUME,
            Capability.DISARM_POWER_BUTTON, Capability.DISMISS_POWER_MENU, Capability.RECORD_SHUTDOWN,
            Capability.RING_AS_CALL, Capability.RESIST_UNINSTALL,
        ).forEach { Note("${it.label}: ${it.blurb}") }
    }
}

/** A whole-screen notice (the block cover, the incoming call): a headline, a line, then [actions]. */
@Composable
fun FullScreenNotice(title: String, text: String, actions: @Composable () -> Unit) {
    // The notice applies AgentBridgeTheme itself rather than relying on an enclosing theme.
    // Surface fills the screen with the theme's background.
    AgentBridgeTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, style = MaterialTheme.typography.headlineMedium)
                Text(text, style = MaterialTheme.typography.bodyLarge)
                actions()
            }
        }
    }
}

/** Opens a settings screen; a phone with no screen for [intent] gets a toast instead of a crash. */
fun launchSettings(context: Context, intent: Intent) {
    try {
        // Intent(intent) copies the caller's intent, so adding FLAG_ACTIVITY_NEW_TASK leaves the
        // original unchanged. The flag lets a Context that is not an activity start one.
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Any exception is caught, ActivityNotFoundException included, so a missing settings
        // screen ends in a long toast.
        Toast.makeText(context, "This phone has no screen for that setting.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Puts the text on the system clipboard as plain text labelled "adb command", then confirms with a
 * short toast.
 */
fun copyToClipboard(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("adb command", text))
    Toast.makeText(context, "Copied.", Toast.LENGTH_SHORT).show()
}
