package com.daldetro.agentbridge.ui

/** Visual tone of a note. */
internal enum class NoteTone { NEUTRAL, GOOD, WARN }
