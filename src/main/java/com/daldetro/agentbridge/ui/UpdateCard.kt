/*
 * Two Compose cards render the app updater's state flow, both reaching the updater through the
 * container taken from the local context. The dashboard banner offers a download when a newer
 * version is available, shows download progress, and then tells the user to confirm the install.
 * The settings card reports the result of the last check, runs a check on demand, and saves an
 * edited manifest URL into the store. Each card launches updater calls in a scope from
 * rememberCoroutineScope, which is cancelled when that card leaves composition.
 */
package com.daldetro.agentbridge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.update.UpdateState
import com.daldetro.agentbridge.update.Updater
import kotlinx.coroutines.launch

/**
 * Dashboard banner that only shows up while an update is available, downloading
 * or installing.
 */
@Composable
fun UpdateBanner() {
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    // Reading .value into a local val lets the when branches smart-cast state to each UpdateState
    // subtype. For any other state the banner draws nothing.
    val state = container.updater.state.collectAsStateWithLifecycle().value

    when (state) {
        is UpdateState.Available -> SectionCard(
            title = "Update available — ${state.manifest.versionName}",
            body = state.manifest.notes.ifBlank { null },
        ) {
            // The warning and its settings shortcut depend on the same call that enables the
            // install button, so they appear exactly when that button is disabled.
            if (!container.updater.canInstallPackages()) {
                Note("Android has not allowed this app to install packages yet.", tone = NoteTone.WARN)
                OutlinedButton(
                    onClick = { launchSettings(context, Updater.unknownSourcesIntent(context)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Allow installing apps") }
            }
            // The click captures the manifest from this Available state, so the version downloaded
            // is the one named in the card title.
            Button(
                onClick = { scope.launch { container.updater.downloadAndInstall(state.manifest) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = container.updater.canInstallPackages(),
            ) { Text("Download and install") }
        }

        is UpdateState.Downloading -> SectionCard(title = "Downloading ${state.manifest.versionName}") {
            Note("${state.percent}%")
            // The indicator takes a fraction from 0 to 1, so a percent of 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { state.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is UpdateState.Installing -> SectionCard(title = "Installing ${state.manifest.versionName}") {
            Text(
                "A confirmation screen should open. Tap Install to finish.",
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        else -> Unit
    }
}

/** Card showing the app version, with an on-demand update check and a way to change the update source. */
@Composable
fun UpdateSettingsCard() {
    val container = LocalContext.current.container
    val scope = rememberCoroutineScope()
    // Two flows are collected here: the store state holds the saved manifest URL, and the updater
    // state holds the check result.
    val state by container.store.state.collectAsStateWithLifecycle()
    val updateState by container.updater.state.collectAsStateWithLifecycle()
    var showSource by remember { mutableStateOf(false) }
    // Keying remember on the stored URL resets the field whenever that URL changes, including just
    // after Save. Any unsaved edit is dropped at that point.
    var urlText by remember(state.updateManifestUrl) { mutableStateOf(state.updateManifestUrl) }

    SectionCard(
        title = "App version ${container.updater.currentVersionName()}",
        body = "Build ${container.updater.currentVersionCode()}. Checked automatically when you open the app.",
    ) {
        // The local val current lets the delegated updateState smart-cast inside each branch.
        when (val current = updateState) {
            is UpdateState.Checking -> Note("Checking…")
            is UpdateState.UpToDate -> Note("Up to date.", tone = NoteTone.GOOD)
            is UpdateState.Available -> Note(
                "Version ${current.manifest.versionName} is ready on the Guards tab.",
                tone = NoteTone.GOOD,
            )
            is UpdateState.Failed -> Note(current.reason, tone = NoteTone.WARN)
            else -> Unit
        }

        // effectiveUrl() is read on every click, so a manual check uses whatever the updater
        // resolves at that moment.
        OutlinedButton(
            onClick = { scope.launch { container.updater.check(container.updater.effectiveUrl()) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Check for updates") }

        OutlinedButton(
            onClick = { showSource = !showSource },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (showSource) "Hide update source" else "Change update source") }

        if (showSource) {
            Note("Built in: ${container.updater.effectiveUrl()}")
            OutlinedTextField(
                value = urlText,
                onValueChange = { urlText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Update manifest URL (optional)") },
                singleLine = true,
            )
            // Save appears only while the trimmed field differs from the stored URL. The saved value
            // is trimmed, so surrounding spaces are never stored.
            if (urlText.trim() != state.updateManifestUrl) {
                // After saving, the stored URL changes and the key on urlText resets the field to
                // the trimmed value. For example, " abc " is stored as "abc", the field then reads
                // "abc", and the Save button disappears.
                Button(
                    onClick = { container.store.update { it.copy(updateManifestUrl = urlText.trim()) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save source") }
            }
        }
    }
}
