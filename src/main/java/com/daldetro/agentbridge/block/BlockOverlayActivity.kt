package com.daldetro.agentbridge.block

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.ui.FullScreenNotice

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
            FullScreenNotice("$label is blocked", "The block lasts $minutesLeft more minute(s).") {
                Button(onClick = { goHome() }, content = BlockOverlayActivityComposableSingletons.goHomeLambda)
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
