package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldetro.agentbridge.bridge.ConnectionState
import com.daldetro.agentbridge.container

/** The conversation with the agent: its messages, a field and a send button. */
@Composable
fun ChatScreen() {
    val container = LocalContext.current.container
    val settings by container.store.state.collectAsStateWithLifecycle()
    val conn by container.bridge.connection.collectAsStateWithLifecycle()
    val messages by container.bridge.messages.collectAsStateWithLifecycle()
    var draft by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (settings.serverUrl.isBlank()) {
            Note("No agent server is set. Add one in Setup → Agent server.", NoteTone.WARN)
        } else if (conn != ConnectionState.Connected) {
            Note("Not connected to the agent right now. Setup → Agent server shows why.", NoteTone.WARN)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(messages, key = { it.id }) { message ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.fromUser) Alignment.End else Alignment.Start) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = if (message.fromUser) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    ) { Text(message.text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyLarge) }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("Message") },
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { if (container.bridge.send(draft.trim())) draft = "" },
                enabled = draft.isNotBlank() && conn == ConnectionState.Connected,
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("Send") }
        }
    }
}
