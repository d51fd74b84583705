package com.daldetro.agentbridge.bridge

import android.content.Context
import android.util.Log
import com.daldetro.agentbridge.core.Command
import com.daldetro.agentbridge.core.CommandBus
import com.daldetro.agentbridge.core.newCommandId
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.speech.Speaker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The link to the agent server: one WebSocket to the saved URL, reconnecting with a growing
 * delay, and again whenever the saved URL or token changes. Commands from the agent run through
 * [bus] and are answered with a [DeviceActionReceipt]; replies are kept as [ChatMessage]s and
 * spoken.
 */
class BridgeClient(
    private val context: Context,
    private val bus: CommandBus,
    private val store: Store,
    private val reporter: DeviceStateReporter,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val speaker by lazy { Speaker(context) }
    private var job: Job? = null
    @Volatile private var socket: WebSocket? = null

    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            store.state.map { it.serverUrl to it.pairingToken }.distinctUntilChanged()
                .collectLatest { (url, token) -> connectLoop(url, token) }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        socket?.close(1000, null)
        _connection.value = ConnectionState.Idle
    }

    /** Sends [text] to the agent; false when not connected. */
    fun send(text: String): Boolean {
        val ws = socket ?: return false
        if (_connection.value != ConnectionState.Connected || text.isBlank()) return false
        if (!ws.send(json.encodeToString(ChatFrame.serializer(), ChatFrame(text)))) return false
        _messages.update { it + ChatMessage(newCommandId(), true, text, null, System.currentTimeMillis()) }
        return true
    }

    private suspend fun connectLoop(url: String, token: String) {
        if (url.isBlank()) {
            _connection.value = ConnectionState.Unconfigured
            return
        }
        var attempt = 0
        while (true) {
            attempt++
            _connection.value = ConnectionState.Connecting(attempt)
            val end = CompletableDeferred<ConnectionState>()
            val ws = try {
                http.newWebSocket(Request.Builder().url(url).build(), Listener(token, end))
            } catch (e: IllegalArgumentException) {
                end.complete(ConnectionState.Waiting(e.message ?: "bad URL", 0))
                null
            }
            socket = ws
            val result = try {
                end.await()
            } finally {
                ws?.cancel()
                socket = null
            }
            if (result is ConnectionState.Refused) {
                // No retry until the URL or token changes.
                _connection.value = result
                return
            }
            if (result == ConnectionState.Connected) attempt = 1
            val retryInMs = (1000L shl (attempt - 1).coerceAtMost(6)).coerceAtMost(MAX_RETRY_MS)
            _connection.value = ConnectionState.Waiting((result as? ConnectionState.Waiting)?.reason ?: "connection closed", retryInMs)
            delay(retryInMs)
        }
    }

    /** Completes [end] with Refused, Waiting, or Connected (closed after being open). */
    private inner class Listener(
        private val token: String,
        private val end: CompletableDeferred<ConnectionState>,
    ) : WebSocketListener() {
        @Volatile private var opened = false
        /** The agent's commands, run one at a time in the order they came. */
        private val inbox = Channel<Command>(Channel.UNLIMITED)
        /** The agent's replies, spoken one at a time in the order they came. */
        private val replies = Channel<ChatMessage>(Channel.UNLIMITED)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened = true
            scope.launch {
                for (command in inbox) {
                    val outcome = bus.dispatch(command, "agent")
                    val receipt = DeviceActionReceipt(outcome.kind, outcome.status.name, outcome.detail, outcome.howToEnable)
                    val body = json.encodeToJsonElement(DeviceActionReceipt.serializer(), receipt).jsonObject
                    webSocket.send(JsonObject(mapOf("t" to JsonPrimitive("receipt")) + body).toString())
                }
            }
            scope.launch {
                for (reply in replies) {
                    val (rate, pitch) = Speaker.prosodyFor(reply.envelope?.mood.orEmpty())
                    val spoken = speaker.speak(reply.text, reply.envelope?.lang ?: "en-US", rate, pitch)
                    Log.i(TAG, "reply spoken: $spoken")
                }
            }
            _connection.value = ConnectionState.Connected
            val hello = HelloFrame(role = "device", token = token, state = runCatching { reporter.snapshot() }.getOrNull())
            webSocket.send(json.encodeToString(HelloFrame.serializer(), hello))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (frame.string("t")) {
                "command" -> {
                    val command = runCatching { json.decodeFromJsonElement(Command.serializer(), frame["command"]!!) }
                        .onFailure { Log.w(TAG, "unreadable command: $text", it) }.getOrNull() ?: return
                    inbox.trySend(command)
                }
                "reply" -> {
                    val reply = frame.string("text") ?: return
                    val envelope = frame["envelope"]?.let { runCatching { json.decodeFromJsonElement(ReplyEnvelope.serializer(), it) }.getOrNull() }
                    val message = ChatMessage(newCommandId(), false, reply, envelope, System.currentTimeMillis())
                    _messages.update { it + message }
                    replies.trySend(message)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closed(code, reason)
            webSocket.close(1000, null)
        }

        // OkHttp may call onClosed from its writer thread before onClosing returns, so both read the code.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(code, reason)

        private fun closed(code: Int, reason: String) {
            inbox.close()
            replies.close()
            end.complete(
                if (code == CODE_REFUSED) ConnectionState.Refused(reason.ifBlank { "wrong pairing token" })
                else if (opened) ConnectionState.Connected
                else ConnectionState.Waiting("closed ($code)", 0),
            )
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            inbox.close()
            replies.close()
            end.complete(if (opened) ConnectionState.Connected else ConnectionState.Waiting(t.message ?: t.javaClass.simpleName, 0))
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val TAG = "BridgeClient"
        const val CODE_REFUSED = 4401
        const val MAX_RETRY_MS = 60_000L
    }
}
