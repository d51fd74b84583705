package com.daldetro.agentbridge

import android.app.Application
import android.content.Context
import com.daldetro.agentbridge.notify.Notifications
import com.daldetro.agentbridge.power.PowerButtonGuard

/** Builds the one [AppContainer] at start, creates the notification channels and hands the power button back if no guard is armed. */
class AgentBridgeApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        Notifications.createChannels(this)
        PowerButtonGuard.reconcile(this, container.store.state.value.powerGuardArmed)
    }
}

val Context.container: AppContainer
    get() = (applicationContext as AgentBridgeApp).container
