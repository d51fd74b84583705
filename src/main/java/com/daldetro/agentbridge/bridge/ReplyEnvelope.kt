package com.daldetro.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * How an agent reply is to be spoken: [lang] is one of Speaker.SPOKEN_LANGS, [mood] goes to
 * Speaker.prosodyFor.
 */
@Serializable
data class ReplyEnvelope(val lang: String = "en-US", val mood: String = "")
