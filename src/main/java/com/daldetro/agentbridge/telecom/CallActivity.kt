package com.daldetro.agentbridge.telecom

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.daldetro.agentbridge.ui.FullScreenNotice
import com.daldetro.agentbridge.ui.MainActivity

/** The incoming-call screen, shown over the lock screen while the agent rings. */
class CallActivity : ComponentActivity() {
    /** The showing call's reason; a newer call's intent replaces it. */
    private val reason = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (handle(intent)) return
        reason.value = intent.getStringExtra(EXTRA_REASON).orEmpty()
        setContent {
            FullScreenNotice("Your agent is calling", reason.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Button(
                        onClick = { decline() },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text("Decline") }
                    Button(onClick = { answer() }) { Text("Answer") }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!handle(intent)) reason.value = intent.getStringExtra(EXTRA_REASON).orEmpty()
    }

    /** True when [intent] was an answer or decline, which closes this screen. */
    private fun handle(intent: Intent): Boolean = when (intent.action) {
        ACTION_ANSWER -> { answer(); true }
        ACTION_DECLINE -> { decline(); true }
        else -> false
    }

    private fun answer() {
        AgentCaller.hangUp(this)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun decline() {
        AgentCaller.hangUp(this)
        finish()
    }

    companion object {
        const val ACTION_ANSWER = "com.daldetro.agentbridge.ANSWER_CALL"
        const val ACTION_DECLINE = "com.daldetro.agentbridge.DECLINE_CALL"
        private const val EXTRA_REASON = "reason"

        fun intent(context: Context, reason: String, action: String?): Intent =
            Intent(context, CallActivity::class.java).setAction(action).putExtra(EXTRA_REASON, reason)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
