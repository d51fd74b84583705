/*
 * Holds one result per spoken variant from Speaker.probe, pairing its state with readable text.
 */
package com.daldetro.agentbridge.speech

/**
 * The label comes from describe(lang), and detail explains the state to the user.
 */
data class VoiceAvailability(
    val lang: String,
    val label: String,
    val state: VoiceState,
    val detail: String,
)
