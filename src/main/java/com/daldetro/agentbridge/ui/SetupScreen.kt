/*
 * Builds the setup screen as one scrolling column of cards: server and update settings, speech
 * voices, each probed permission, Shizuku, and manufacturer guidance. A single integer state
 * drives every re-check. The resume event, the Re-check button and the permission and Shizuku
 * cards' callbacks all bump it. Permissions.probe is keyed on it and VoiceCard's probe effect
 * restarts with it. OemSetup guidance is read once and never re-probed. Buttons that leave the app
 * go through launchSettings, and the resume bump then picks up whatever the user changed.
 */
package com.daldetro.agentbridge.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.daldetro.agentbridge.oem.OemSetup
import com.daldetro.agentbridge.permissions.PermissionItem
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.shizuku.ShizukuBridge
import com.daldetro.agentbridge.speech.Speaker
import com.daldetro.agentbridge.speech.VoiceAvailability
import com.daldetro.agentbridge.speech.VoiceState

/**
 * The whole setup surface in one scroll.
 *
 * Permission state is re-probed on every resume because every one of these cards may have been
 * resolved in a Settings screen a moment ago.
 */
@Composable
fun SetupScreen() {
    val context = LocalContext.current

    // Bumped on resume so every card re-reads reality after the user comes back from Settings.
    // It stays a var: lambdas that capture a var are made anew on each recomposition, so the cards
    // handed one (the Shizuku card) recompose and re-read their state on every bump.
    var refreshKey = remember { mutableIntStateOf(0) }
    // This also fires when the screen first reaches resumed, so the counter typically moves from 0
    // to 1 right after the first composition and everything probes once more.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshKey.intValue++ }

    // Keyed on the counter's value, so the probe reruns only on a bump; ordinary recompositions
    // reuse the last list.
    val permissions = remember(refreshKey.intValue) {
        Permissions.probe(context)
    }
    // No key, so the guidance is computed once for the life of this composition and a resume does
    // not re-read it.
    val guidance = remember { OemSetup.guidance(context) }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { Text("Setup", style = MaterialTheme.typography.headlineMedium) }

        item(content = ComposableSingletonsSetupScreen.serverCardItem)
        item(content = ComposableSingletonsSetupScreen.updateSettingsCardItem)

        // Passing the plain value makes each bump a new key for VoiceCard's effect, which
        // re-probes the voices.
        item { VoiceCard(refreshKey = refreshKey.intValue) }

        item {
            SectionCard(
                title = "Permissions",
                body = "The first four are required. The rest each unlock one capability.",
            ) {
                OutlinedButton(
                    onClick = { refreshKey.intValue++ },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Re-check") }
            }
        }

        // One item per permission, in probe order, without stable keys, so items are matched by
        // position when a re-probe returns a different list.
        for (permission in permissions) {
            item {
                PermissionCard(permission, onChanged = { refreshKey.intValue++ })
            }
        }

        item { ShizukuCard(onChanged = { refreshKey.intValue++ }) }

        item {
            SectionCard(title = "${guidance.manufacturer} setup", body = guidanceBlurb(guidance)) {
                // The index is shifted for display: step 0 renders as "1. …".
                guidance.steps.forEachIndexed { i, step ->
                    Note("${i + 1}. $step")
                }
                // The button appears only when the guidance carries a settings intent.
                guidance.settingsIntent?.let { intent ->
                    OutlinedButton(
                        onClick = { launchSettings(context, intent) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Open settings") }
                }
            }
        }
    }
}

/**
 * This when has no else branch, so it compiles only while these three cases cover every severity.
 */
private fun guidanceBlurb(g: OemSetup.Guidance): String = when (g.severity) {
    OemSetup.Severity.GENTLE -> "Close to stock — the permissions above are usually enough."
    OemSetup.Severity.MODERATE -> "One extra battery screen worth visiting."
    OemSetup.Severity.AGGRESSIVE -> "This ROM kills background services aggressively. Do all of these."
}

@Composable
private fun PermissionCard(item: PermissionItem, onChanged: () -> Unit) {
    val context = LocalContext.current
    SectionCard(
        title = "${if (item.granted) "●" else "○"}  ${item.title}",
        body = item.why,
    ) {
        // Granted takes priority over required. A granted required item shows "Granted" in the
        // good tone, and an ungranted optional one shows "Optional" in the neutral tone.
        Note(
            when {
                item.granted -> "Granted"
                item.required -> "Required"
                else -> "Optional"
            },
            tone = when {
                item.granted -> NoteTone.GOOD
                item.required -> NoteTone.WARN
                else -> NoteTone.NEUTRAL
            },
        )
        // Actions appear only while the item is ungranted; an item with both an intent and an adb
        // command shows both blocks.
        if (!item.granted) {
            item.intent?.let { intent ->
                Button(
                    onClick = { launchSettings(context, intent) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open settings") }
            }
            item.adbCommand?.let { command ->
                // The adb command can be copied for a PC, or the same grant can be done through Shizuku.
                Text(
                    text = command,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { copyToClipboard(context, command) },
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                    ) { Text("Copy") }
                    // The Result from the grant is folded into one toast message. onChanged runs
                    // on success and on failure alike, so the list re-probes either way.
                    OutlinedButton(
                        onClick = {
                            val result = ShizukuBridge.grantWriteSecureSettings(context.packageName)
                            Toast.makeText(
                                context,
                                result.fold(
                                    onSuccess = { "Granted via Shizuku — no PC needed." },
                                    onFailure = { "Shizuku could not do it: ${it.message}" },
                                ),
                                Toast.LENGTH_LONG,
                            ).show()
                            onChanged()
                        },
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    ) { Text("Grant via Shizuku") }
                }
                Note("Shizuku can grant this itself, which removes the PC from the setup entirely.")
            }
        }
    }
}

@Composable
private fun VoiceCard(refreshKey: Int) {
    val context = LocalContext.current
    // Starts empty, and that empty list is what renders "Checking…" until the first probe
    // finishes.
    val results = remember { mutableStateOf<List<VoiceAvailability>>(emptyList()) }

    // A fresh Speaker probes the voices and is always shut down afterwards.
    LaunchedEffect(refreshKey) {
        val speaker = Speaker(context)
        // finally shuts the speaker down even when probe throws. The old results stay on screen
        // until the new ones are assigned.
        try { results.value = speaker.probe() } finally { speaker.shutdown() }
    }

    SectionCard(
        title = "Speech",
        body = "The agent sends text and a language; this phone does the speaking, offline and " +
            "free. No key, no network, no quota.",
    ) {
        // An empty list stands for "still probing", so a probe that returns no voices leaves the
        // card on "Checking…".
        if (results.value.isEmpty()) {
            Note("Checking…")
            return@SectionCard
        }
        results.value.forEach { voice ->
            Note(
                text = "${if (voice.state == VoiceState.AVAILABLE) "●" else "○"}  ${voice.label} — ${voice.detail}",
                tone = when (voice.state) {
                    VoiceState.AVAILABLE -> NoteTone.GOOD
                    VoiceState.MISSING_DATA -> NoteTone.NEUTRAL
                    else -> NoteTone.WARN
                },
            )
        }
        // Shown only when at least one voice reports MISSING_DATA; the TTS settings button below
        // is always shown.
        if (results.value.any { it.state == VoiceState.MISSING_DATA }) {
            OutlinedButton(onClick = { launchSettings(context, Speaker.installVoiceDataIntent()) }, Modifier.fillMaxWidth()) {
                Text("Install voice data")
            }
        }
        OutlinedButton(onClick = { launchSettings(context, Speaker.ttsSettingsIntent()) }, Modifier.fillMaxWidth()) {
            Text("Text to speech settings")
        }
    }
}

@Composable
private fun ShizukuCard(onChanged: () -> Unit) {
    val context = LocalContext.current
    // These are read directly during composition, so they update only when this card recomposes,
    // not from any Shizuku callback.
    val ready = ShizukuBridge.isReady()
    val waiting = ShizukuBridge.isAwaitingPermission()
    val installed = ShizukuBridge.isInstalled()

    SectionCard(
        title = "${if (ready) "●" else "○"}  Shizuku (optional)",
        body = "Upgrades blocking from \"covered\" to \"force-stopped\". " +
            "Needs re-starting after every reboot, which is its one real drawback.",
    ) {
        // The branches are checked in order ready, waiting, installed, so a ready bridge never
        // shows the waiting or install notes.
        when {
            ready -> Note("Connected — hard blocking is available.", NoteTone.GOOD)
            waiting -> {
                Note("Running, but has not granted access yet.")
                // onChanged runs as soon as requestPermission returns, re-reading the bridge state
                // at once; a later answer is picked up by the next bump.
                Button(
                    onClick = { ShizukuBridge.requestPermission(); onChanged() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Grant Shizuku permission") }
            }
            installed -> Note("Installed but not started. Start it, then re-check.")
            else -> Note("Not installed. Entirely optional — everything else works without it.")
        }
    }
}
