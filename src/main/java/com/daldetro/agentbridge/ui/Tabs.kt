package com.daldetro.agentbridge.ui

/**
 * The app's tabs, each with the label shown for it.
 */
enum class Tabs(val label: String) {
    /**
     * Declaration order fixes each entry's ordinal, and reordering changes it.
     */
    CHAT("Chat"),
    GUARDS("Guards"),
    SETUP("Setup"),
    LOG("Log"),
}
