package com.daldetro.agentbridge.block

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.ui.theme.AgentBridgeTheme

/** The full-screen stop put over a blocked app. "Go home" sends the user HOME and closes it. */
class BlockOverlayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra(EXTRA_PACKAGE).orEmpty()
        val label = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        val minutesLeft = ((container.store.state.value.blockUntilEpochMs - System.currentTimeMillis()) / 60_000)
            .coerceAtLeast(0)
        setContent {
            AgentBridgeTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("$label is blocked", style = MaterialTheme.typography.headlineMedium)
                        Text("The block lasts $minutesLeft more minute(s).", style = MaterialTheme.typography.bodyLarge)
                        Button(onClick = { goHome() }, content = BlockOverlayActivityComposableSingletons.goHomeLambda)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        showing = true
    }

    override fun onStop() {
        showing = false
        super.onStop()
    }

    private fun goHome() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        private const val EXTRA_PACKAGE = "package"
        @Volatile private var showing = false

        fun isShowing(): Boolean = showing

        fun intent(context: Context, packageName: String): Intent =
            Intent(context, BlockOverlayActivity::class.java).putExtra(EXTRA_PACKAGE, packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
