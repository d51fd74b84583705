/*
 * Shows a settings card for the agent server, reading stored settings and the bridge's live
 * connection state as Compose state. The connection state picks a single status note, and the URL
 * and token fields edit local drafts. Save writes both trimmed drafts to the store in one update,
 * after which the stored values match the drafts and the button disappears.
 */
package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.daldetro.agentbridge.bridge.ConnectionState
import com.daldetro.agentbridge.container

/**
 * Where the agent lives. A blank URL leaves the app fully local: every guard
 * here keeps working, there is simply nothing to talk to.
 */
@Composable
fun ServerCard() {
    val ctx = LocalContext.current
    val container = ctx.container
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // card stops observing settings and connection changes in the background.
    val settings by container.store.state.collectAsStateWithLifecycle()
    val conn by container.bridge.connection.collectAsStateWithLifecycle()

    // Edits stay local drafts until saved explicitly; they reset whenever the
    // stored value changes.
    var url by remember(settings.serverUrl) { mutableStateOf(settings.serverUrl) }
    // Keyed on its own stored field, so a change to the stored URL does not reset an unsaved token
    // draft, and the reverse.
    var token by remember(settings.pairingToken) { mutableStateOf(settings.pairingToken) }
    // Not keyed, so saving leaves the reveal toggle as it is; it starts hidden whenever the card
    // enters composition.
    var showToken by remember { mutableStateOf(false) }

    SectionCard(
        title = "Agent server",
        body = "Where the agent lives. Leave it blank and the app stays a purely local one — every " +
            "guard on this phone still works, there is just nobody to talk to.",
    ) {
        // conn is a delegated property, so it is bound to a local that Kotlin can smart-cast.
        // Retry seconds use integer division floored at 1, so 400 ms shows "1s" and 2500 ms
        // shows "2s".
        when (val current = conn) {
            is ConnectionState.Connected -> Note("Connected.", NoteTone.GOOD)
            is ConnectionState.Connecting -> Note("Connecting… (attempt ${current.attempt})")
            is ConnectionState.Waiting -> Note(
                "Not connected — ${current.reason}. " +
                    "Retrying in ${(current.retryInMs / 1000).coerceAtLeast(1)}s.",
                NoteTone.WARN,
            )
            is ConnectionState.Refused -> Note(
                "The server rejected this phone: ${current.reason}. Check the token.",
                NoteTone.WARN,
            )
            is ConnectionState.Unconfigured -> Note("No server set.")
            is ConnectionState.Idle -> Note("The bridge service is not running yet. Reopen the app.", NoteTone.WARN)
        }

        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("Server URL") },
            placeholder = { Text("wss://agent.example.com/ws") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation masks only what is drawn; the draft and the saved value
        // keep the real characters.
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("Pairing token") },
            singleLine = true,
            visualTransformation = if (showToken) VisualTransformation.None else PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Flipping showToken recomposes the token field with the other transformation and swaps
        // this button's label.
        OutlinedButton(onClick = { showToken = !showToken }, modifier = Modifier.fillMaxWidth()) {
            Text(if (showToken) "Hide token" else "Show token")
        }
        if (url.trim() != settings.serverUrl || token.trim() != settings.pairingToken) {
            // Only offered while the trimmed drafts differ from what is stored.
            Button(
                onClick = { container.store.update { s -> s.copy(serverUrl = url.trim(), pairingToken = token.trim()) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
        }

        // Both notes are static and show in every connection state, below the fields and the Save
        // button.
        Note(
            "The token is printed by the server the first time it boots, and kept in .data/device-token.",
        )
        Note(
            "Plain ws:// only reaches localhost and 10.0.2.2, and only in a debug build — that is the " +
                "network security config, not an oversight. For a server on your LAN either put TLS in front of " +
                "it and use wss://, or run `adb reverse tcp:8787 tcp:8787` and point this at ws://localhost:8787/ws.",
        )
    }
}
