/*
 * Lists the optional enforcement features as enum constants, each with a display label and a
 * one-line blurb. Declaration order sets each constant's ordinal and the order of values(), so
 * reordering changes both.
 */
package com.daldetro.agentbridge.core

/**
 * The capabilities the app can enable, each with a label and a short description.
 */
public enum class Capability(public val label: String, public val blurb: String) {
    SOFT_APP_BLOCK(
        "Block apps",
        "Covers a blocked app with a full-screen stop and sends you home.",
    ),
    /**
     * Stronger counterpart to SOFT_APP_BLOCK: its blurb says it kills the app instead of covering
     * it.
     */
    HARD_APP_BLOCK("Force-stop blocked apps", "Kills the app outright instead of covering it."),
    SET_VOLUME("Set volume", "Change any stream's volume on command."),
    LOCK_VOLUME(
        "Hold volume",
        "Re-applies the volume within a second if you change it.",
    ),
    DISARM_POWER_BUTTON(
        "Disable the power button",
        "Long-pressing power does nothing at all while armed.",
    ),
    DISMISS_POWER_MENU(
        "Close the power menu",
        "If the menu opens anyway (power + volume-up), close it immediately.",
    ),
    /**
     * This and BLOCK_UNINSTALL are the only two constants whose blurbs say device owner is
     * required.
     */
    SUPPRESS_POWER_MENU_HARD(
        "Make the power menu impossible",
        "Lock-task mode with global actions disabled. Needs device owner.",
    ),
    RING_AS_CALL(
        "Ring as a phone call",
        "Real incoming-call UI over the lock screen, with call audio focus.",
    ),
    LOCK_SCREEN("Lock the screen", "Locks the device to interrupt a bypass attempt."),
    RECORD_SHUTDOWN(
        "Record shutdowns",
        "Logs power-off attempts and escalates on the next boot.",
    ),
    /**
     * Softer counterpart to BLOCK_UNINSTALL.
     */
    RESIST_UNINSTALL(
        "Resist uninstall",
        "Bounces you out of this app's App Info and uninstall screens. Friction, not a wall.",
    ),
    BLOCK_UNINSTALL(
        "Block uninstall outright",
        "System-enforced: the uninstall option is greyed out. Needs device owner.",
    ),
}
