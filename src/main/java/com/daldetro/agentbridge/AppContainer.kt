package com.daldetro.agentbridge

import android.content.Context
import com.daldetro.agentbridge.bridge.BridgeClient
import com.daldetro.agentbridge.bridge.DeviceStateReporter
import com.daldetro.agentbridge.core.CommandBus
import com.daldetro.agentbridge.data.EventLog
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.enforce.Enforcer
import com.daldetro.agentbridge.enforce.EnforcerFactory
import com.daldetro.agentbridge.monitor.ForegroundAppMonitor
import com.daldetro.agentbridge.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's shared objects, built once by [AgentBridgeApp]. */
class AppContainer(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var current: Enforcer? = null

    val store = Store(app)
    val eventLog = EventLog(app)
    val bus = CommandBus(::enforcer, eventLog, scope)
    val foregroundMonitor = ForegroundAppMonitor(app)
    val bridge = BridgeClient(app, bus, store, DeviceStateReporter(app, store, ::enforcer), scope)
    val updater = Updater(app, store)

    /**
     * The strongest enforcer [EnforcerFactory] picks now. The same instance is kept while the
     * tier stays the same, so its per-instance state (the intercept throttle) lasts.
     */
    @Synchronized
    fun enforcer(): Enforcer {
        val picked = EnforcerFactory.create(app, store, eventLog)
        current?.let { if (it.tier == picked.tier) return it }
        current = picked
        return picked
    }
}
