/*
 * Maps the device manufacturer to onboarding guidance: a severity, a list of user-facing steps,
 * and an optional settings intent to deep-link to. guidance reads Build.MANUFACTURER, matches it
 * against known vendor substrings and builds a Guidance for the first match. Each vendor branch
 * hands a list of candidate intents to firstResolvable, which asks the package manager for the
 * first one that resolves. Vendor screens come first in that list and the app's own details screen
 * comes last. Nothing is cached: every call reads Build again and queries the package manager
 * again, so a vendor app installed later is picked up on the next call.
 */
package com.daldetro.agentbridge.oem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * OEM background-kill guidance.
 *
 * Some manufacturer ROMs add their own layer that force-stops apps in the
 * background regardless of what stock Android allows. This class tells the
 * onboarding screen (a) which manufacturer this is, (b) which steps to take
 * there, and (c) a settings intent to deep-link to, if one resolves.
 */
object OemSetup {

    /**
     * Values are declared from mildest to strictest, so comparing them by ordinal follows that
     * order. Only a manufacturer containing "google" gets GENTLE. Every unrecognised manufacturer
     * gets AGGRESSIVE, so an unknown ROM is handled like the strictest vendors.
     */
    enum class Severity {
        /** Stock-ish behaviour; the standard permissions are probably enough. */
        GENTLE,
        /** One OEM quirk worth walking the user through. */
        MODERATE,
        /** Known aggressive background-kill layer; explicit steps required. */
        AGGRESSIVE
    }

    /**
     * manufacturer keeps the original casing from Build, not the lowercased copy used for
     * matching. settingsIntent is null when no candidate resolves, including the app details
     * fallback, so the caller must handle a missing button.
     */
    data class Guidance(
        val manufacturer: String,
        val severity: Severity,
        val steps: List<String>,
        /** A settings intent worth offering a button for, or null. */
        val settingsIntent: Intent?
    )

    /**
     * The when branches are tried top to bottom and the first match wins. Matching is by
     * substring, not equality. For example, "OnePlus" lowercases to "oneplus" and lands in the
     * Oppo/Realme/OnePlus branch with AGGRESSIVE severity. Adding a vendor whose name contains an
     * existing keyword means placing its branch above that keyword's branch.
     */
    fun guidance(context: Context): Guidance {
        /**
         * Build.MANUFACTURER is a platform type, so the elvis operator guards a null. A null or
         * blank value matches none of the vendor keywords and falls through to the else branch,
         * which shows "Unknown" through ifBlank.
         */
        val manufacturer = Build.MANUFACTURER ?: ""
        /**
         * Kotlin's lowercase() uses the root locale, so the keyword matching does not change with
         * the device language.
         */
        val m = manufacturer.lowercase()

        /**
         * Vendor branches list their component intents before batteryIntents. If the vendor's own
         * autostart or startup screen is installed, it is offered. Otherwise the app details
         * screen is the fallback.
         */
        return when {
            // ---- Motorola / Lenovo ----
            m.contains("motorola") || m.contains("lenovo") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.MODERATE,
                steps = listOf(
                    "Settings → Battery → Battery optimisation → set Agent Bridge to Not optimised.",
                    "Some Moto builds add Settings → Battery → Background restrictions — make sure Agent Bridge is not restricted there.",
                    "Moto is close to stock, so the power-button setting is likely to work here."
                ),
                settingsIntent = firstResolvable(context, batteryIntents(context))
            )

            // ---- Samsung ----
            m.contains("samsung") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.MODERATE,
                steps = listOf(
                    "Settings → Battery → Background usage limits → add Agent Bridge to \"Never sleeping apps\".",
                    "Turn off Settings → Battery → Adaptive battery for this app if the watchdog still dies overnight.",
                    "One UI routes the side key through its own settings, so the power-button layer may be ignored here — test it once and rely on the accessibility layer if it is."
                ),
                settingsIntent = firstResolvable(context, batteryIntents(context))
            )

            // ---- Xiaomi / Redmi / Poco ----
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.AGGRESSIVE,
                steps = listOf(
                    "Security → Permissions → Autostart → enable Agent Bridge. Without this the service will not survive a reboot.",
                    "Settings → Apps → Agent Bridge → Battery saver → No restrictions.",
                    "Lock the app in Recents (pull down on the card) so MIUI stops killing it."
                ),
                settingsIntent = firstResolvable(
                    context,
                    listOf(
                        component(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                    ) + batteryIntents(context)
                )
            )

            // ---- Oppo / Realme / OnePlus ----
            m.contains("oppo") || m.contains("realme") || m.contains("oneplus") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.AGGRESSIVE,
                steps = listOf(
                    "Settings → Battery → App battery management → Agent Bridge → Allow background activity.",
                    "Enable Autostart for Agent Bridge in the phone manager.",
                    "Turn off \"Sleep standby optimisation\" if the watchdog dies overnight."
                ),
                settingsIntent = firstResolvable(
                    context,
                    listOf(
                        component(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        ),
                        component(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"
                        )
                    ) + batteryIntents(context)
                )
            )

            // ---- Vivo / iQOO ----
            m.contains("vivo") || m.contains("iqoo") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.AGGRESSIVE,
                steps = listOf(
                    "iManager → App manager → Autostart → enable Agent Bridge.",
                    "Settings → Battery → High background power consumption → allow Agent Bridge."
                ),
                settingsIntent = firstResolvable(
                    context,
                    listOf(
                        component(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                        )
                    ) + batteryIntents(context)
                )
            )

            // ---- Huawei / Honor ----
            m.contains("huawei") || m.contains("honor") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.AGGRESSIVE,
                steps = listOf(
                    "Settings → Battery → App launch → Agent Bridge → Manage manually, and enable all three switches.",
                    "Phone Manager → Protected apps → enable Agent Bridge."
                ),
                settingsIntent = firstResolvable(
                    context,
                    listOf(
                        component(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                        )
                    ) + batteryIntents(context)
                )
            )

            // ---- Pixel ----
            m.contains("google") -> Guidance(
                manufacturer = manufacturer,
                severity = Severity.GENTLE,
                steps = listOf(
                    "Pixel is the clean case — the standard permissions are enough.",
                    "The power-button setting is stock behaviour here, so Layer 1 should work."
                ),
                settingsIntent = firstResolvable(context, batteryIntents(context))
            )

            // ---- Unknown / other ----
            else -> Guidance(
                manufacturer = manufacturer.ifBlank { "Unknown" },
                severity = Severity.AGGRESSIVE,
                steps = listOf(
                    "Unrecognised ROM, so assume the worst: look for an \"Autostart\" or \"Protected apps\" list in the phone's own security or battery app and add Agent Bridge to it.",
                    "Settings → Apps → Agent Bridge → Battery → Unrestricted.",
                    "Then test: arm a guard, reboot, and check the watchdog notification came back."
                ),
                settingsIntent = firstResolvable(context, batteryIntents(context))
            )
        }
    }

    // The app's own details screen: the generic fallback.
    private fun batteryIntents(context: Context): List<Intent> = listOf(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
    )

    /**
     * Builds an explicit intent with no action or data. It resolves only if that exact package and
     * activity exist on the device, and firstResolvable is what checks this.
     */
    private fun component(pkg: String, cls: String): Intent =
        Intent().setComponent(ComponentName(pkg, cls))

    /**
     * firstOrNull stops at the first match, so later candidates are never queried once an earlier
     * one resolves. An empty list, or a list where nothing resolves, yields null.
     */
    private fun firstResolvable(context: Context, candidates: List<Intent>): Intent? =
        candidates.firstOrNull { intent ->
            try {
                // resolveActivity is called with no flags. It returns null when no installed
                // activity matches the intent, and that counts as not resolvable.
                context.packageManager.resolveActivity(intent, 0) != null
            } catch (_: Throwable) {
                // Any exception from the lookup makes that candidate count as unresolvable. The
                // search then moves on to the next intent instead of failing the whole guidance
                // call.
                false
            }
        }
}
