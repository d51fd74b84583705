package com.daldetro.agentbridge.speech

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.util.Log
import com.daldetro.agentbridge.core.OpResult
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Speaks replies in Indian languages with the platform Text-to-Speech engine.
 *
 * Two things are handled explicitly:
 *
 * 1. **The requested variant may not be installed.** When the engine reports
 *    `LANG_MISSING_DATA` or `LANG_NOT_SUPPORTED`, that is returned to the
 *    caller instead of speaking the reply in a fallback voice.
 *
 * 2. **Mood is approximated.** A platform TTS exposes only speech rate and
 *    pitch, so those two knobs carry the mood cue from [prosodyFor].
 */
class Speaker(context: Context) {

    /**
     * Completed once, by the init callback; speak and probe both wait on it, and any later
     * completion is ignored.
     */
    private val ready = CompletableDeferred<Boolean>()

    /**
     * The application context keeps the engine from holding on to the context passed in.
     */
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready.complete(status == TextToSpeech.SUCCESS)
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "no usable text-to-speech engine on this device (status $status)")
        }
    }

    /** Waits for init, picks the requested voice, then speaks. Returns what actually happened. */
    suspend fun speak(
        text: String,
        lang: String,
        rate: Float = 1f,
        pitch: Float = 1f,
    ): OpResult {
        // Returns before touching the engine, so a blank reply does not flush speech already
        // playing.
        if (text.isBlank()) return OpResult.Ok
        val engineUp = try {
            // A timeout leaves the deferred pending, so the next call waits up to another 5
            // seconds.
            withTimeout(INIT_TIMEOUT_MS) { ready.await() }
        } catch (_: TimeoutCancellationException) {
            return OpResult.Failed("The text-to-speech engine did not start.")
        }
        if (!engineUp) {
            return OpResult.Unsupported(
                "This phone has no working text-to-speech engine.",
                "Install a speech engine (Google Speech Services) from the Play Store.",
            )
        }

        val requested = localeFor(lang)
        // A thrown exception becomes Failed instead of escaping to the caller.
        val availability = runCatching { tts.setLanguage(requested) }.getOrElse {
            return OpResult.Failed("The speech engine refused the language change.")
        }

        when (availability) {
            TextToSpeech.LANG_MISSING_DATA ->
                return OpResult.Unsupported(
                    "${describe(lang)} is supported here but its voice data is not installed, " +
                        "so nothing was spoken.",
                    "Settings → Language & input → Text-to-speech → Install voice data.",
                )
            TextToSpeech.LANG_NOT_SUPPORTED ->
                return OpResult.Unsupported(
                    "The speech engine on this phone does not speak ${describe(lang)} at all.",
                    "Install Google Speech Services, which ships ${describe(lang)}.",
                )
            TextToSpeech.SUCCESS -> Unit
            else -> if (availability < 0) {
                return OpResult.Failed("The speech engine returned an unknown language code $availability.")
            }
        }

        // Apply the mood cue as rate (delivery speed) and pitch (brightness),
        // kept inside a safe band.
        tts.setSpeechRate(rate.coerceIn(MIN_PROSODY, MAX_PROSODY))
        // Clamped to 0.5..2.0: a pitch of 2.5 becomes 2.0 and 0.3 becomes 0.5; every prosodyFor
        // pair already lies inside this band.
        tts.setPitch(pitch.coerceIn(MIN_PROSODY, MAX_PROSODY))

        // QUEUE_FLUSH drops whatever is still playing or queued, so a new reply cuts off the
        // previous one.
        val queued = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "agent-reply")
        // Ok means the utterance was queued, not that it finished playing.
        return if (queued == TextToSpeech.SUCCESS) OpResult.Ok
        else OpResult.Failed("The speech engine rejected the utterance.")
    }

    fun stop() {
        // Errors are swallowed, so calling this after shutdown does not throw.
        runCatching { tts.stop() }
    }

    fun shutdown() {
        runCatching { tts.shutdown() }
    }

    /**
     * Reports how each spoken variant stands on *this* phone, so callers can
     * show "voice ready" vs "install data" instead of failing silently.
     */
    suspend fun probe(): List<VoiceAvailability> {
        val engineUp = try {
            withTimeout(INIT_TIMEOUT_MS) { ready.await() }
        } catch (_: TimeoutCancellationException) {
            // A timeout here reports every variant as NO_ENGINE rather than failing the probe.
            false
        }
        return SPOKEN_LANGS.map { lang ->
            if (!engineUp) {
                VoiceAvailability(lang, describe(lang), VoiceState.NO_ENGINE, "No text-to-speech engine started on this phone.")
            } else {
                // A thrown exception maps to null and is reported as UNSUPPORTED.
                when (runCatching { tts.isLanguageAvailable(localeFor(lang)) }.getOrNull()) {
                    TextToSpeech.LANG_MISSING_DATA ->
                        VoiceAvailability(lang, describe(lang), VoiceState.MISSING_DATA, "Known to the engine, voice data not downloaded.")
                    null, TextToSpeech.LANG_NOT_SUPPORTED ->
                        VoiceAvailability(lang, describe(lang), VoiceState.UNSUPPORTED, "This engine does not speak it.")
                    // Only the language matched, not the country variant.
                    TextToSpeech.LANG_AVAILABLE ->
                        VoiceAvailability(lang, describe(lang), VoiceState.AVAILABLE, "Language available; the Indian variant may fall back.")
                    else -> VoiceAvailability(lang, describe(lang), VoiceState.AVAILABLE, "Ready.")
                }
            }
        }
    }

    companion object {
        private const val TAG = "Speaker"
        private const val INIT_TIMEOUT_MS = 5_000L
        private const val MIN_PROSODY = 0.5f
        private const val MAX_PROSODY = 2.0f

        /** The language variants that can be spoken. */
        val SPOKEN_LANGS = listOf("pa-IN", "hi-IN", "en-IN", "en-US")

        /**
         * Any unlisted code, including "en-US", maps to Locale.US.
         */
        fun localeFor(lang: String): Locale = when (lang) {
            "pa-IN" -> Locale("pa", "IN")
            "hi-IN" -> Locale("hi", "IN")
            "en-IN" -> Locale("en", "IN")
            else -> Locale.US
        }

        fun describe(lang: String): String = when (lang) {
            "pa-IN" -> "Punjabi"
            "hi-IN" -> "Hindi"
            "en-IN" -> "Indian English"
            "en-US" -> "English"
            else -> "English"
        }

        /** Maps a mood to a rate/pitch nudge applied to the whole reply. */
        fun prosodyFor(mood: String): Pair<Float, Float> = when (mood) {
            "encouraging" -> 1.05f to 1.08f
            "concerned" -> 0.92f to 0.96f
            "firm" -> 0.90f to 0.92f
            "celebratory" -> 1.12f to 1.12f
            "playful" -> 1.08f to 1.10f
            else -> 0.95f to 1.00f
        }

        /**
         * Intent that deep-links to the system voice-data installer, for the
         * "this voice is missing" remedy.
         */
        fun installVoiceDataIntent(): Intent =
            Intent("android.speech.tts.engine.INSTALL_TTS_DATA")

        fun ttsSettingsIntent(): Intent = Intent("com.android.settings.TTS_SETTINGS")
    }
}
