package com.daldetro.agentbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldetro.agentbridge.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's start under Robolectric, its host (see README): the Application and MainActivity from
 * the manifest, the services the app starts, then every tab's texts. Settings: agent.url and
 * agent.token (or AGENT_URL / AGENT_TOKEN) save the agent server; agent.stay=SECONDS keeps the
 * app running that long afterwards, so the stand-in can talk to it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h4000dp", shadows = [AppStart.DeviceSpeechEngine::class])
class AppStart {
    private fun setting(name: String) = System.getProperty(name) ?: System.getenv(name.replace('.', '_').uppercase()).orEmpty()

    /**
     * The host's part of text-to-speech, as a device's engine does it: every engine the app makes
     * reports itself ready (Robolectric's never does) and is kept, so that what each spoke can be
     * printed.
     */
    @Implements(TextToSpeech::class)
    class DeviceSpeechEngine : ShadowTextToSpeech() {
        @RealObject private lateinit var engine: TextToSpeech

        @Implementation
        override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener?, name: String?, packageName: String?, useFallback: Boolean) {
            super.__constructor__(context, listener, name, packageName, useFallback)
            engines += engine
            Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
        }

        companion object {
            val engines = CopyOnWriteArrayList<TextToSpeech>()
        }
    }

    @Test
    fun start() {
        // A phone's engine speaks at least English; this one Hindi (India) too.
        listOf(Locale.US, Locale("hi", "IN")).forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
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
            println("== $tab ==")
            Harness.texts(root).forEach { println("  $it") }
        }
        val stay = setting("agent.stay").toLongOrNull() ?: 0
        val until = System.currentTimeMillis() + stay * 1000
        while (System.currentTimeMillis() < until) {
            Thread.sleep(200)
            Harness.idle()
        }
        DeviceSpeechEngine.engines.forEach { tts -> shadowOf(tts).spokenTextList.forEach { println("  spoken: $it") } }
        println("agent link: ${Harness.app.container.bridge.connection.value}")
        Harness.app.container.bridge.messages.value.forEach { println("  ${if (it.fromUser) "me" else "agent"}: ${it.text}") }
        Harness.stopServices()
    }
}
