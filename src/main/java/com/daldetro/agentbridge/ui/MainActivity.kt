/*
 * Sets up the activity's Compose content and the app's top-level navigation. MainActivity installs
 * AgentBridgeRoot, which wraps AppRoot in the app theme. AppRoot remembers two values: the
 * selected tab index and a flag that replaces the whole screen with the app picker. On first
 * composition it may ask for notification permission, starts the bridge service and triggers an
 * update check. From then on, Tabs.entries drives both the tab row and which screen is shown.
 */
package com.daldetro.agentbridge.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.monitor.BridgeService
import com.daldetro.agentbridge.permissions.Permissions
import com.daldetro.agentbridge.ui.theme.AgentBridgeTheme


/** Hosts the Compose UI. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AgentBridgeRoot()
        }
    }
}

/** The app's themed root. */
@Composable
fun AgentBridgeRoot() = AgentBridgeTheme { AppRoot() }


@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    // The value is an index into Tabs.entries and starts at the first entry. Plain remember keeps
    // it across recompositions but not across configuration changes.
    val tab = remember { mutableIntStateOf(0) }
    var showPicker by remember { mutableStateOf(false) }

    // The launcher has to be registered during composition, before the effect below can launch it.
    // Its result is ignored, so a denial changes nothing here.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* result not needed */ }

    // Keying on Unit runs this block once when AppRoot enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Permissions.canPostNotifications(ctx)) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // launch does not wait for the user's answer, so the service starts whatever the
        // permission outcome turns out to be.
        BridgeService.ensureRunning(ctx)
        // Check for updates
        ctx.container.updater.autoCheck()
    }

    // While the picker is open it replaces the tabbed scaffold entirely. onDone clears the flag,
    // and the previously selected tab comes back because its index stays remembered.
    if (showPicker) {
        Scaffold(topBar = { TopAppBar(title = { Text("Select apps to guard") }) }) { pad ->
            Column(Modifier.padding(pad)) {
                AppPickerScreen(onDone = { showPicker = false })
            }
        }
        return
    }

    Scaffold(
        topBar = {
            val current = Tabs.entries[tab.intValue]
            TopAppBar(title = {
                Text(when (current) {
                    // Titles are chosen here per tab, separately from each tab's label. The when
                    // is exhaustive over Tabs, so a new entry needs a branch here and in the
                    // screen switch below.
                    Tabs.CHAT -> "Agent Bridge"
                    Tabs.GUARDS -> "Guards"
                    Tabs.SETUP -> "Setup"
                    Tabs.LOG -> "Record"
                })
            })
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Main tabs: Chat / Guards / Setup / Log
            TabRow(selectedTabIndex = tab.intValue) {
                // The position i is the enum index, so the order of Tabs.entries sets both the tab
                // order and the meaning of the stored index.
                Tabs.entries.forEachIndexed { i, t ->
                    Tab(
                        selected = tab.intValue == i,
                        onClick = { tab.intValue = i },
                        text = { Text(t.label) },
                    )
                }
            }

            when (Tabs.entries[tab.intValue]) {
                Tabs.CHAT -> ChatScreen()
                // GuardsScreen opens the picker by setting showPicker, which sends AppRoot into
                // the early-return branch above.
                Tabs.GUARDS -> GuardsScreen(onPickApps = { showPicker = true })
                Tabs.SETUP -> SetupScreen()
                Tabs.LOG -> LogScreen()
            }
        }
    }
}
