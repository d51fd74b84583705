package com.daldetro.agentbridge.speech

/** Whether a variant can be spoken on this device right now. */
enum class VoiceState {
    /** Ready to speak. */
    AVAILABLE,

    /** The engine knows the language but its voice data is not installed. */
    MISSING_DATA,

    /** The engine has no pack for this language at all. */
    UNSUPPORTED,

    /** No TTS engine started on this phone. */
    NO_ENGINE,
}
