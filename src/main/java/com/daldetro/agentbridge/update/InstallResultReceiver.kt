package com.daldetro.agentbridge.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Parcelable
import android.util.Log
import com.daldetro.agentbridge.container
import com.daldetro.agentbridge.notify.Notifications

/**
 * Receives the status of a package installer session commit and either
 * records success, shows the confirmation prompt, or alerts on failure.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Int.MIN_VALUE matches no installer status, so a missing status falls through to the
        // failure branch.
        val status =
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        // A missing message becomes empty, so the blank check below picks the fallback text.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                record(context, "update installed")
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val prompt = confirmationIntent(intent)
                if (prompt == null) {
                    record(context, "installer asked for confirmation but sent no intent")
                    return
                }
                // Started from a receiver, so the prompt needs its own task.
                runCatching { context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { error ->
                        record(context, "could not show the install prompt: ${error.message}")
                        // If the prompt cannot open, the notification leaves the user a way to
                        // finish the install.
                        Notifications.alert(
                            context,
                            "Update needs a tap",
                            "Open Agent Bridge and press Install again to confirm.",
                        )
                    }
            }

            else -> {
                // trim drops the trailing space when the message is empty, giving "install failed
                // (status 1)".
                record(context, "install failed (status $status) $message".trim())
                Notifications.alert(
                    context,
                    "Update failed",
                    message.ifBlank { "Android rejected the install. A different signing key is the usual cause." },
                )
            }
        }
    }

    /** The installer's confirmation activity, if one was attached. */
    private fun confirmationIntent(intent: Intent): Intent? {
        // The cast yields null for anything that is not an Intent.
        val parcelable = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT)
        return parcelable as? Intent
    }

    private fun record(
        context: Context,
        detail: String,
    ) {
        Log.i(TAG, detail)
        // A failing event log must not crash the receiver; the Logcat line above is already
        // written.
        runCatching { context.container.eventLog.record("update", detail) }
    }

    companion object {
        private const val TAG = "InstallResultReceiver"

        private const val ACTION = "com.daldetro.agentbridge.INSTALL_RESULT"

        /**
         * Builds the callback for a session commit. The broadcast is limited to
         * this package and stays mutable so the installer can fill in the result.
         */
        fun intentSender(
            context: Context,
            sessionId: Int,
        ): IntentSender {
            // sessionId as the request code keeps one PendingIntent per session, and
            // FLAG_UPDATE_CURRENT reuses it when the same session commits again.
            val callback =
                PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(ACTION).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            return callback.intentSender
        }
    }
}
