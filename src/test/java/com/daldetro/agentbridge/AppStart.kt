package com.daldetro.agentbridge

import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldetro.agentbridge.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric, its host (see README): the Application and MainActivity from
 * the manifest, the services the app starts, then every tab's texts. Settings: agent.url and
 * agent.token (or AGENT_URL / AGENT_TOKEN) save the agent server; agent.stay=SECONDS keeps the
 * app running that long afterwards, so the stand-in can talk to it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h4000dp")
class AppStart {
    private fun setting(name: String) = System.getProperty(name) ?: System.getenv(name.replace('.', '_').uppercase()).orEmpty()

    /** Robolectric's text-to-speech engine never reports itself ready; the host does, as a device's engine would. */
    private fun startSpeechEngine() {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    @Test
    fun start() {
        val url = setting("agent.url")
        if (url.isNotBlank()) Harness.app.container.store.update { it.copy(serverUrl = url, pairingToken = setting("agent.token")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.idle()
        Harness.startRequestedServices()
        val root = activity.window.decorView
        Harness.tabs.forEach { tab ->
            Thread.sleep(500)
            Harness.idle()
            Harness.clickText(root, tab)
            Harness.idle()
            startSpeechEngine()
            Harness.idle()
            println("== $tab ==")
            Harness.texts(root).forEach { println("  $it") }
        }
        val stay = setting("agent.stay").toLongOrNull() ?: 0
        val until = System.currentTimeMillis() + stay * 1000
        while (System.currentTimeMillis() < until) {
            Thread.sleep(200)
            startSpeechEngine()
            Harness.idle()
        }
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts -> shadowOf(tts).spokenTextList.forEach { println("  spoken: $it") } }
        println("agent link: ${Harness.app.container.bridge.connection.value}")
        Harness.app.container.bridge.messages.value.forEach { println("  ${if (it.fromUser) "me" else "agent"}: ${it.text}") }
        Harness.stopServices()
    }
}
