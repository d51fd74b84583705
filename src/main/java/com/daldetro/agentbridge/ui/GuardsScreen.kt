/*
 * Builds the guards screen as a scrolling list of cards. The cards read the shared store state and
 * the enforcer's capability set, and turn taps into commands submitted to the bus with the source
 * "ui". The enforcer is fetched again whenever the screen resumes, so capability-dependent text
 * and toggles follow permissions granted elsewhere. The uninstall toggle and the alarm controls
 * skip the bus and write to the store directly, and the alarm controls also reschedule through
 * AlarmScheduler. Block length, call text, chosen stream and slider level live only in remembered
 * Compose state until a command carries them out.
 */
package com.daldetro.agentbridge.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldetro.agentbridge.alarm.AlarmScheduler
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.core.BlockApps
import com.daldetro.agentbridge.core.CallMe
import com.daldetro.agentbridge.core.Capability
import com.daldetro.agentbridge.core.ClearAppBlocks
import com.daldetro.agentbridge.core.ReleaseVolumeLock
import com.daldetro.agentbridge.core.SetPowerGuard
import com.daldetro.agentbridge.core.SetVolume
import com.daldetro.agentbridge.core.VolumeStream
import com.daldetro.agentbridge.data.Event
import com.daldetro.agentbridge.power.PowerButtonGuard
import com.daldetro.agentbridge.volume.VolumeController
import com.daldetro.agentbridge.volume.label

@Composable
fun GuardsScreen(onPickApps: () -> Unit) {
    val context = LocalContext.current
    val container = context.container
    val state by container.store.state.collectAsStateWithLifecycle()

    // Re-read the enforcer every time the screen resumes.
    var resumeTick by remember { mutableIntStateOf(0) }
    // resumeTick goes up on every ON_RESUME. The remember on the next line is keyed on it, so each
    // resume forces a fresh container.enforcer() call instead of reusing the one cached for the
    // composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    val enforcer = remember(resumeTick) { container.enforcer() }

    // Length of the next block in minutes. It starts at 30 and the stepper keeps it between 15 and
    // 480 in steps of 15.
    var blockMinutes by remember { mutableStateOf(30) }
    var callNote by remember { mutableStateOf("Time to stand up and stretch") }
    var volumeStream by remember { mutableStateOf(VolumeStream.MUSIC) }
    val volumes = remember { VolumeController(context) }
    // Seeded once from the system level of the starting stream. It is kept as a Float because
    // Slider works in floats, and it is read again only when a stream button is tapped.
    var volumeLevel by remember { mutableStateOf(volumes.currentLevel(volumeStream).toFloat()) }
    // Taken once per recomposition. The active check and the minutes-left figure both use this
    // snapshot, so the countdown text changes only when something recomposes the screen.
    val now = System.currentTimeMillis()

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { BehaviorGuide() }
        item { UpdateBanner() }
        item { TierBanner(enforcer.tier.label, enforcer.capabilities) }

        item {
            // The card body depends on HARD_APP_BLOCK: force-stop wording when the capability is
            // present, cover-and-go-home wording otherwise.
            SectionCard(
                title = "Block apps",
                body = if (Capability.HARD_APP_BLOCK in enforcer.capabilities) {
                    "Shizuku is active, so blocked apps get force-stopped."
                } else {
                    "Blocked apps get covered and you get sent home."
                },
            ) {
                if (state.blockedPackages.isEmpty()) {
                    Note("No apps chosen yet.")
                } else {
                    Note("${state.blockedPackages.size} app(s) selected.")
                }
                OutlinedButton(onClick = onPickApps, modifier = Modifier.fillMaxWidth()) {
                    Text("Choose apps to block")
                }
                // The bounds clamp each step. From 30, minus gives 15, and minus again stays at
                // 15. From 480, plus stays at 480.
                Stepper(
                    label = "For",
                    value = "$blockMinutes min",
                    onMinus = { blockMinutes = (blockMinutes - 15).coerceAtLeast(15) },
                    onPlus = { blockMinutes = (blockMinutes + 15).coerceAtMost(480) },
                )
                // Uses the same now snapshot to choose between showing the release control and
                // showing the start control.
                if (state.appBlockActive(now)) {
                    // Integer division rounds down, so 150,000 ms left shows 2 minutes. The lower
                    // bound of 0 stops a negative count if the end time has just passed.
                    val left = ((state.blockUntilEpochMs - now) / 60_000).coerceAtLeast(0)
                    Note("Active — $left minute(s) left.", NoteTone.GOOD)
                    // A single ClearAppBlocks command ends the whole block, whatever packages it
                    // covered.
                    Button(
                        onClick = { container.bus.submit(ClearAppBlocks(), "ui") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Release all holds")
                    }
                } else {
                    // Enabled only when at least one package is selected. The end time is computed
                    // at click time rather than from now, and the Long literal keeps the product
                    // in Long: 480 minutes gives 28,800,000 ms.
                    Button(
                        onClick = {
                            container.bus.submit(
                                BlockApps(
                                    state.blockedPackages,
                                    System.currentTimeMillis() + blockMinutes * 60_000L,
                                ),
                                "ui",
                            )
                        },
                        enabled = state.blockedPackages.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Start blocking")
                    }
                }
            }
        }

        // Arming submits a fixed reason text and disarming submits an empty one. The Armed display
        // itself comes from state.powerGuardArmed, so it changes only once the store reflects the
        // command.
        item { PowerGuardCard(context, state.powerGuardArmed, enforcer.capabilities) { armed ->
            container.bus.submit(
                SetPowerGuard(armed, if (armed) "Armed manually from the app." else ""),
                "ui",
            )
        } }

        item {
            SectionCard(
                title = "Volume",
                body = "Set a stream, and optionally hold it there.",
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Picking a stream also reloads the slider from that stream's current level,
                    // so the slider starts from the new stream's value and not the previous one's.
                    VolumeStream.entries.forEach { stream ->
                        val selected = stream == volumeStream
                        OutlinedButton(
                            onClick = {
                                volumeStream = stream
                                volumeLevel = volumes.currentLevel(stream).toFloat()
                            },
                            modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                        ) {
                            Text(
                                stream.label,
                                style = if (selected) MaterialTheme.typography.labelLarge
                                else MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // Forcing max to at least 1 keeps the slider range non-empty and the step count
                // non-negative. steps = max - 1 gives one stop per whole level: with max 15 there
                // are 14 inner stops, so 16 positions from 0 to 15.
                val max = volumes.maxLevel(volumeStream).coerceAtLeast(1)
                Note("${volumeStream.label}: ${volumeLevel.toInt()} of $max")
                Slider(
                    value = volumeLevel,
                    onValueChange = { volumeLevel = it },
                    valueRange = 0f..max.toFloat(),
                    steps = (max - 1).coerceAtLeast(0),
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The two buttons differ only in the last SetVolume argument: false sets the
                    // level once, true asks for it to be held. The float level is truncated with
                    // toInt.
                    Button(
                        onClick = {
                            container.bus.submit(
                                SetVolume(volumeStream, volumeLevel.toInt(), false),
                                "ui",
                            )
                        },
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                    ) { Text("Set") }
                    Button(
                        onClick = {
                            container.bus.submit(
                                SetVolume(volumeStream, volumeLevel.toInt(), true),
                                "ui",
                            )
                        },
                        modifier = Modifier.weight(1f).padding(start = 4.dp),
                    ) { Text("Set and hold") }
                }
                // Shown only while the store reports a held stream. That stream can differ from
                // the one currently selected above, which is why its own label is used.
                state.volumeLockStream?.let { lockStream ->
                    Note(
                        "Holding ${lockStream.label} at ${state.volumeLockLevel}.",
                        NoteTone.GOOD,
                    )
                    OutlinedButton(
                        onClick = { container.bus.submit(ReleaseVolumeLock(), "ui") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Release the hold")
                    }
                }
            }
        }

        item {
            SectionCard(
                title = "Agent call",
                body = "A real incoming call, not a notification. Rings over the lock screen.",
            ) {
                OutlinedTextField(
                    value = callNote,
                    onValueChange = { callNote = it },
                    label = { Text("What should the call say") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Sends callNote exactly as typed, even if the field is empty.
                Button(
                    onClick = { container.bus.submit(CallMe(callNote), "ui") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Ring me now")
                }
            }
        }

        item { AlarmGuardCard() }

        item { UninstallGuardCard(enforcer.capabilities) }

        item { LastOutcome() }
    }
}

@Composable
private fun PowerGuardCard(
    context: Context,
    armed: Boolean,
    capabilities: Set<Capability>,
    onArm: (Boolean) -> Unit,
) {
    // Each layer's dot comes from one capability check. Layers 1 and 2 also switch their detail
    // text on that check, while layers 3 and 4 always show fixed text.
    val disarm = Capability.DISARM_POWER_BUTTON in capabilities
    val dismiss = Capability.DISMISS_POWER_MENU in capabilities
    SectionCard(
        title = "Power-off guard",
        body = "Four layers, stacked. Nothing stops a 10-second force-restart — that is " +
            "physics, not a bug — so the last layer makes it not worth doing.",
    ) {
        // The toggle passes its new value straight to onArm. The checked state follows the armed
        // parameter, which comes from the store.
        ToggleRow("Armed", armed, onToggle = onArm)
        LayerRow(1, "Power button disabled", disarm,
            if (disarm) PowerButtonGuard.describeCurrent(context) else "Needs the one-time ADB grant in Setup.")
        LayerRow(2, "Close the power menu", dismiss,
            if (dismiss) "Covers the power + volume-up combo." else "Turn on the accessibility guard in Setup.")
        LayerRow(3, "Lock-task suppression", Capability.SUPPRESS_POWER_MENU_HARD in capabilities,
            "Needs device owner (Dhizuku). Phase 3.")
        LayerRow(4, "Record and escalate", Capability.RECORD_SHUTDOWN in capabilities,
            "Logs the shutdown, then calls you on the next boot.")
    }
}

@Composable
private fun LayerRow(n: Int, name: String, active: Boolean, detail: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = "${if (active) "●" else "○"}  Layer $n — $name",
            color = if (active) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 20.dp),
        )
    }
}

@Composable
private fun UninstallGuardCard(capabilities: Set<Capability>) {
    // Collects the store state itself rather than taking it as a parameter.
    val container = LocalContext.current.container
    val state by container.store.state.collectAsStateWithLifecycle()
    val canResist = Capability.RESIST_UNINSTALL in capabilities
    val canBlock = Capability.BLOCK_UNINSTALL in capabilities
    SectionCard(
        title = "Resist uninstall",
        body = "Removing the app takes every permission with it, so this makes that " +
            "harder to do on impulse.",
    ) {
        // Disabled when RESIST_UNINSTALL is absent. A change writes uninstallGuardEnabled to the
        // store and records an uninstall_guard event saying enabled or disabled.
        ToggleRow(
            label = "Bounce me out of App Info",
            checked = state.uninstallGuardEnabled,
            enabled = canResist,
            onToggle = {
                container.store.update { s -> s.copy(uninstallGuardEnabled = it) }
                container.eventLog.record("uninstall_guard", if (it) "enabled" else "disabled")
            },
        )
        if (!canResist) {
            Note("Needs the accessibility guard — turn it on in Setup.", NoteTone.WARN)
        }

        Note(
            "Friction, not a wall. It closes the screen you would uninstall from, but " +
                "anyone patient enough — safe mode, adb, an OEM screen it does not " +
                "recognise — still gets through.",
        )

        // The text and the tone switch together on BLOCK_UNINSTALL: GOOD when the capability is
        // present, NEUTRAL otherwise.
        Note(
            if (canBlock) "Device owner is active, so uninstall is blocked outright."
            else "A real block needs device owner (Dhizuku), which greys the option out " +
                "entirely. That is phase 3.",
            if (canBlock) NoteTone.GOOD else NoteTone.NEUTRAL,
        )
        Note(
            "Safety: if this fires, the power button is handed back first. You should never " +
                "end up with a dead power button and no app to fix it.",
        )
    }
}

@Composable
private fun AlarmGuardCard() {
    val context = LocalContext.current
    val container = context.container
    val state by container.store.state.collectAsStateWithLifecycle()
    SectionCard(
        title = "Alarm guard",
        body = "At this time: arm the power guard, max the alarm volume, then call you.",
    ) {
        // Adding 23 modulo 24 steps the hour back with wrap-around, so 0 goes to 23, and plus
        // takes 23 to 0. Each change calls rescheduleIfEnabled after the store update, so an
        // enabled alarm moves to the new time.
        Stepper(
            label = "Hour",
            value = String.format("%02d", state.alarmHour),
            onMinus = {
                container.store.update { s -> s.copy(alarmHour = (s.alarmHour + 23) % 24) }
                AlarmScheduler.rescheduleIfEnabled(context)
            },
            onPlus = {
                container.store.update { s -> s.copy(alarmHour = (s.alarmHour + 1) % 24) }
                AlarmScheduler.rescheduleIfEnabled(context)
            },
        )
        // Minutes step by 5 modulo 60, so minus from 0 gives 55. A value off the 5-minute grid
        // stays off it: 57 plus gives 2.
        Stepper(
            label = "Minute",
            value = String.format("%02d", state.alarmMinute),
            onMinus = {
                container.store.update { s -> s.copy(alarmMinute = (s.alarmMinute + 55) % 60) }
                AlarmScheduler.rescheduleIfEnabled(context)
            },
            onPlus = {
                container.store.update { s -> s.copy(alarmMinute = (s.alarmMinute + 5) % 60) }
                AlarmScheduler.rescheduleIfEnabled(context)
            },
        )
        // Turning the guard on schedules it with the hour and minute read in this composition.
        // Turning it off cancels it.
        ToggleRow(
            label = "Enabled",
            checked = state.alarmGuardEnabled,
            onToggle = { on ->
                container.store.update { s -> s.copy(alarmGuardEnabled = on) }
                if (on) AlarmScheduler.schedule(context, state.alarmHour, state.alarmMinute)
                else AlarmScheduler.cancel(context)
            },
        )
    }
}

@Composable
private fun TierBanner(tier: String, capabilities: Set<Capability>) {
    // The count is the size of the capability set passed in, and the list below shows the same
    // set.
    SectionCard(title = "Tier: $tier", body = "${capabilities.size} capabilities available on this device.") {
        // Sorted by label so the list order does not depend on the set's iteration order.
        capabilities.sortedBy { it.label }.forEach {
            Note("● ${it.label}", NoteTone.GOOD)
        }
    }
}

@Composable
private fun LastOutcome() {
    val container = LocalContext.current.container
    val recent by container.eventLog.recent.collectAsStateWithLifecycle()
    // Takes the first entry in recent whose kind is "command". If there is none, the function
    // returns early and no card is drawn at all.
    val last: Event = recent.firstOrNull { it.kind == "command" } ?: return
    SectionCard(title = "Last action") { Note(last.detail) }
}
