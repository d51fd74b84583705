/*
 * Reports whether each capability the app relies on has been granted, and packages those results
 * as PermissionItem values for a setup screen. The individual check functions are stateless: each
 * asks a system service or secure setting at call time and returns false when that service is
 * unavailable. probe calls each check once and pairs the result with an explanation, a required
 * flag, and either a Settings intent or an ADB command for fixing it. Nothing is cached, so
 * callers must call probe again to see grants made since the last call.
 */
package com.daldetro.agentbridge.permissions

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.daldetro.agentbridge.accessibility.GuardAccessibilityService
import com.daldetro.agentbridge.admin.AdminReceiver
import com.daldetro.agentbridge.power.PowerButtonGuard

object Permissions {

    /**
     * Only MODE_ALLOWED counts as granted, so any other mode the op reports, including
     * MODE_DEFAULT, reads as no usage access.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        // From API 29 the unsafe variant is the non-deprecated equivalent of checkOpNoThrow; both
        // check this app's own uid and package rather than a caller's.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Reports whether Do Not Disturb policy access is granted; a missing NotificationManager
     * yields false.
     */
    fun hasNotificationPolicyAccess(context: Context): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        return nm.isNotificationPolicyAccessGranted
    }

    /**
     * Only this package is checked; a null PowerManager counts as still optimized.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Below API 33 POST_NOTIFICATIONS is not a runtime permission, so notifications are treated as
     * allowed.
     */
    fun canPostNotifications(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
        else context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below API 34 full-screen intents need no separate grant and count as allowed; on 34+ a
     * missing NotificationManager counts as denied.
     */
    fun canUseFullScreenIntent(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) true
        else context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: false
    }

    /**
     * Below API 31 exact alarms need no grant and count as allowed; on 31+ a missing AlarmManager
     * counts as denied.
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) true
        else context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false
    }

    fun isAccessibilityGuardEnabled(context: Context): Boolean {
        val me = ComponentName(context, GuardAccessibilityService::class.java)
        // The setting is null when no service has ever been enabled; orEmpty turns that into an
        // empty string, whose split yields a single blank entry that never matches.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
        // Entries are colon-separated flattened component names. Comparing parsed ComponentNames
        // instead of raw strings matches both the short "package/.Class" form and the fully
        // qualified form, and entries that fail to parse become null and never equal the guard's
        // component.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    /**
     * Checks only the app's own AdminReceiver; a missing DevicePolicyManager counts as inactive.
     */
    fun isDeviceAdminActive(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return dpm.isAdminActive(ComponentName(context, AdminReceiver::class.java))
    }

    /**
     * Returns ten items in a fixed order with a fixed key for each; the first four are marked
     * required. Each granted value is evaluated once per call, so the list is a snapshot. Only
     * secure_settings carries an ADB command and no intent, because that grant is not made from a
     * Settings screen.
     */
    fun probe(context: Context): List<PermissionItem> {
        // For a package named com.example this gives "package:com.example", which the per-app
        // Settings actions below take as their data URI to open this app's own page.
        val settingsUri = Uri.parse("package:${context.packageName}")
        return listOf(
            PermissionItem(
                key = "notifications",
                title = "Notifications",
                why = "The watchdog runs as a foreground service, which needs a visible notification.",
                granted = canPostNotifications(context),
                required = true,
                intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                adbCommand = null,
            ),
            PermissionItem(
                key = "usage",
                title = "Usage access",
                why = "How the app knows which app is in front. Without it, blocking cannot work.",
                granted = hasUsageAccess(context),
                required = true,
                intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                adbCommand = null,
            ),
            PermissionItem(
                key = "overlay",
                title = "Display over other apps",
                why = "Puts the block screen up. Android also treats this as the permission that " +
                    "lets the watchdog start a screen from the background at all.",
                granted = canDrawOverlays(context),
                required = true,
                intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settingsUri),
                adbCommand = null,
            ),
            PermissionItem(
                key = "battery",
                title = "Unrestricted battery",
                why = "Stops the system — and your OEM's battery manager — from killing the watchdog.",
                granted = isIgnoringBatteryOptimizations(context),
                required = true,
                intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settingsUri,
                ),
                adbCommand = null,
            ),
            PermissionItem(
                key = "secure_settings",
                title = "Power-button control",
                why = "Lets the app disable the power-button long-press while a guard is armed. " +
                    "One ADB command, granted permanently, survives reboots.",
                granted = PowerButtonGuard.canWriteSecureSettings(context),
                required = false,
                intent = null,
                adbCommand = PowerButtonGuard.adbGrantCommand(context),
            ),
            PermissionItem(
                key = "dnd",
                title = "Do Not Disturb access",
                why = "Needed to silence the ringer, and to let an agent call ring through DND.",
                granted = hasNotificationPolicyAccess(context),
                required = false,
                intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                adbCommand = null,
            ),
            PermissionItem(
                key = "fullscreen",
                title = "Full-screen notifications",
                why = "Makes an agent call take over the screen instead of appearing as a banner.",
                granted = canUseFullScreenIntent(context),
                required = false,
                intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // This action exists only from API 34. Older versions get a null intent, but
                    // their granted value is already true, so there is nothing to fix.
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settingsUri)
                } else null,
                adbCommand = null,
            ),
            PermissionItem(
                key = "exact_alarm",
                title = "Exact alarms",
                why = "Fires the alarm guard at the exact minute rather than whenever the system feels like it.",
                granted = canScheduleExactAlarms(context),
                required = false,
                intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The exact-alarm request screen exists only from API 31. On older versions
                    // the intent is null, and canScheduleExactAlarms already reports true.
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settingsUri)
                } else null,
                adbCommand = null,
            ),
            PermissionItem(
                key = "accessibility",
                title = "Accessibility guard",
                why = "Closes the power menu if it opens via power + volume-up. Optional. " +
                    "Two caveats: on Android 13+ a sideloaded app is blocked here until you allow it " +
                    "via App info → ⋮ → Allow restricted settings, and Android 17's Advanced " +
                    "Protection Mode revokes it for anything that is not a screen reader.",
                granted = isAccessibilityGuardEnabled(context),
                required = false,
                intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                adbCommand = null,
            ),
            PermissionItem(
                key = "admin",
                title = "Device admin (may be unavailable)",
                why = "Would let the app lock the screen to interrupt a bypass, and add a step " +
                    "before it can be uninstalled. Expect this to fail: legacy device admin is " +
                    "deprecated and Google has withdrawn it on devices with Play Services, and on " +
                    "Android 13+ a sideloaded app is gated behind App info → ⋮ → Allow restricted " +
                    "settings. Nothing else depends on it — the power-menu layer just loses its " +
                    "lock-screen escalation.",
                granted = isDeviceAdminActive(context),
                required = false,
                intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(
                        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        ComponentName(context, AdminReceiver::class.java),
                    )
                    .putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Used only to lock the screen during an armed guard, and to make the app " +
                            "harder to remove on impulse.",
                    ),
                adbCommand = null,
            ),
        )
    }
}
