package com.daldetro.agentbridge.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Hosts the Compose UI. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI comes from AgentBridgeRoot, and this activity only hosts it.
        setContent {
            AgentBridgeRoot()
        }
    }
}
