/*
 * Tests the phone's link to an agent server end to end, with MockWebServer playing the agent over
 * a WebSocket. The server records every JSON frame the phone sends into frames and keeps the
 * phone's socket in phone, so a test can push frames back. Each test calls serve before connect,
 * because connect types the server's address into Setup and saves it, and saving makes the app
 * connect. next reads frames in arrival order, so tests first consume the hello before looking at
 * later frames.
 */
package com.daldetro.agentbridge

import android.Manifest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import com.daldetro.agentbridge.bridge.ConnectionState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AgentLinkTest : AppTest() {
    private val server = MockWebServer()
    /**
     * Filled on the server's thread. The blocking queue lets next wait for frames across threads.
     */
    private val frames = LinkedBlockingQueue<JsonObject>()
    @Volatile private var phone: WebSocket? = null

    /** The agent's side: records what the phone sends; a hello with another token gets 4401. */
    private fun serve(token: String = "t0k") {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { phone = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = Json.parseToJsonElement(text).jsonObject
                frames += frame
                // Only a hello with a different token is refused, with close code 4401 and reason
                // "unknown device". Every other frame is just recorded.
                if (frame.str("t") == "hello" && frame.str("token") != token) webSocket.close(4401, "unknown device")
            }
            // Answers the phone's close with a normal 1000 so the closing handshake completes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        // Port 0 takes any free loopback port. The chosen port is read back later through
        // server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Waits up to 10 seconds. On timeout poll returns null and the !! fails the test.
     */
    private fun next(): JsonObject = frames.poll(10, TimeUnit.SECONDS)!!

    private fun connect(token: String = "t0k") {
        launch()
        tab("Setup")
        // The mock server reports an http address. Replacing http with ws gives the same host,
        // port and /ws path under the WebSocket scheme.
        type("Server URL", server.url("/ws").toString().replace("http", "ws"))
        type("Pairing token", token)
        click("Save")
    }

    @After fun stopServer() = server.shutdown()

    @Test fun savingUrlAndTokenConnectsAndSendsTheHelloWithTheDeviceState() {
        serve()
        connect()
        shows("Connected.")
        // The hello is the first frame after connecting. It carries the role, the token, and the
        // device state with tier NORMAL.
        val hello = next()
        assertEquals("hello", hello.str("t"))
        assertEquals("device", hello.str("role"))
        assertEquals("t0k", hello.str("token"))
        assertEquals("NORMAL", hello["state"]!!.jsonObject.str("tier"))
    }

    @Test fun aWrongTokenIsRefusedAndAStoppedServerMeansWaiting() {
        serve()
        connect(token = "wrong")
        shows("The server rejected this phone: unknown device. Check the token.")
        // With the server stopped, saving the right token can no longer connect, and the app must
        // show that it is waiting.
        server.shutdown()
        type("Pairing token", "t0k")
        click("Save")
        shows("Not connected", substring = true)
        assertTrue(container.bridge.connection.value is ConnectionState.Waiting)
    }

    @Test fun aChatLineReachesTheAgentAndItsReplyIsShownAndSpoken() {
        // Both reply languages are registered with the shadow engine so that neither is treated as
        // unavailable.
        listOf(Locale("hi", "IN"), Locale.US).forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
        serve()
        connect()
        shows("Connected.")
        // Discards the hello.
        next()
        tab("Chat")
        type("Message", "I am up")
        click("Send")
        val chat = next()
        assertEquals(listOf("chat", "I am up", "main"), listOf(chat.str("t"), chat.str("text"), chat.str("threadId")))

        // Records the engine that is last before the replies arrive. Waiting for a different last
        // instance shows that speaking created its own engine.
        val probe = ShadowTextToSpeech.getLastTextToSpeechInstance()
        phone!!.send("""{"t":"reply","text":"Shabash","envelope":{"lang":"hi-IN","mood":"encouraging"}}""")
        phone!!.send("""{"t":"reply","text":"Well done","envelope":{"lang":"en-US","mood":"firm"}}""")
        shows("Well done")
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != probe }
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not call onInit by itself, so the test reports success to let the
        // queued replies be spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Replies are spoken in the order they came, each in its own language.
        waitFor { shadowOf(tts).spokenTextList.size == 2 }
        assertEquals(listOf("Shabash", "Well done"), shadowOf(tts).spokenTextList)
        // The engine ends on en-US because the second reply, in that language, was spoken last.
        assertEquals(Locale.US, shadowOf(tts).currentLanguage)
    }

    @Test fun eachAgentCommandRunsThroughTheBusAndComesBackAsAReceipt() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        serve()
        connect()
        // Discards the hello.
        next()
        // Six commands, each with its own id, are each wrapped in a command frame and sent back to
        // back.
        listOf(
            """{"type":"set_volume","stream":"ALARM","level":5,"lock":true,"id":"a1"}""",
            """{"type":"release_volume_lock","id":"a2"}""",
            """{"type":"block_apps","packages":["com.example.alpha"],"untilEpochMs":${System.currentTimeMillis() + 60_000},"id":"a3"}""",
            """{"type":"clear_app_blocks","id":"a4"}""",
            """{"type":"set_power_guard","armed":true,"reason":"bedtime","id":"a5"}""",
            """{"type":"call_me","reason":"time to talk","id":"a6"}""",
        ).forEach { phone!!.send("""{"t":"command","command":$it}""") }
        // Receipts must come back in the order the commands were sent, compared as pairs of
        // command name and status.
        val receipts = (1..6).map { next() }.map { it.str("command") to it.str("status") }
        assertEquals(
            listOf(
                "set_volume" to "PARTIAL", "release_volume_lock" to "APPLIED", "block_apps" to "UNSUPPORTED",
                "clear_app_blocks" to "APPLIED", "set_power_guard" to "PARTIAL", "call_me" to "PARTIAL",
            ),
            receipts,
        )
        // Beyond its receipt, set_volume must actually leave the alarm stream at 5, and
        // set_power_guard must mark the guard armed in the store.
        assertEquals(5, app.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(container.store.state.value.powerGuardArmed)
    }
}
