package com.daldetro.agentbridge.core

/** What the app is currently able to do, and how to reach each level. */
enum class Tier(val label: String, val howToReach: String) {
    NORMAL(
        "Normal app",
        "Grant the Settings toggles in Setup.",
    ),
    SECURE_SETTINGS(
        "Normal + ADB grant",
        "One-time: adb shell pm grant com.daldetro.agentbridge android.permission.WRITE_SECURE_SETTINGS",
    ),
    SHIZUKU(
        "Shizuku",
        "Install Shizuku and start it (needs re-starting after each reboot).",
    ),
    DEVICE_OWNER(
        "Device owner",
        "Provision via Dhizuku or `adb shell dpm set-device-owner`.",
    ),
}
