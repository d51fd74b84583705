package com.daldetro.agentbridge.bridge

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import com.daldetro.agentbridge.data.GuardState
import com.daldetro.agentbridge.data.Store
import com.daldetro.agentbridge.enforce.Enforcer

/**
 * Builds the [DeviceState] snapshot reported for this device. The launchable-apps inventory is
 * expensive to build (a `queryIntentActivities` scan plus a `loadLabel` call per app), so the
 * sorted/labelled list is cached and refreshed at most every [INVENTORY_TTL_MS].
 */
class DeviceStateReporter(
  private val context: Context,
  private val store: Store,
  private val enforcerProvider: () -> Enforcer,
) {
  @Volatile private var cachedApps: List<InstalledApp> = emptyList()
  @Volatile private var cachedAppsAtMs: Long = 0L

  fun snapshot(): DeviceState {
    val enforcer = enforcerProvider()
    val s: GuardState = store.state.value
    // One timestamp drives both the blockUntilEpochMs check (past deadlines report as null) and
    // lastSeenEpochMs.
    val now = System.currentTimeMillis()
    return DeviceState(
      deviceId = deviceId(),
      label = (Build.MANUFACTURER + " " + Build.MODEL).trim(),
      tier = enforcer.tier.name,
      capabilities = enforcer.capabilities.map { it.name }.sorted(),
      appVersion = appVersion(),
      androidSdk = Build.VERSION.SDK_INT,
      blockedPackages = s.blockedPackages.sorted(),
      blockedUntilEpochMs = s.blockUntilEpochMs.takeIf { it > now },
      powerGuardArmed = s.powerGuardArmed,
      powerGuardReason = s.powerGuardReason,
      volumeLocked = s.volumeLockStream != null,
      batteryPercent = batteryPercent(),
      lastSeenEpochMs = now,
      installedApps = installedApps(),
    )
  }

  /**
   * The launchable-apps inventory, cached for [INVENTORY_TTL_MS]. If a refresh finds nothing, the
   * previously cached list is returned.
   */
  fun installedApps(): List<InstalledApp> {
    val now = System.currentTimeMillis()
    val cached = cachedApps
    // An empty cache forces a scan on every call until one succeeds. A failed or empty scan keeps
    // the old list and timestamp, so the scan is retried on the next call.
    if (cached.isEmpty() || now - cachedAppsAtMs >= INVENTORY_TTL_MS) {
      val fresh = queryLaunchableApps()
      if (fresh.isNotEmpty()) {
        cachedApps = fresh
        cachedAppsAtMs = now
        return fresh
      }
    }
    return cached
  }

  /** Full PackageManager scan of launchable activities, excluding this app; empty on failure. */
  private fun queryLaunchableApps(): List<InstalledApp> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val pm = context.packageManager
    return runCatching {
      @Suppress("DEPRECATION")
      val resolved = pm.queryIntentActivities(intent, 0)
      // A package with several launcher activities is kept once, under its first resolved label.
      // Sorting ignores case.
      resolved.mapNotNull { ri ->
        val ai = ri.activityInfo ?: return@mapNotNull null
        if (ai.packageName == context.packageName) return@mapNotNull null
        InstalledApp(label = ri.loadLabel(pm).toString(), pkg = ai.packageName)
      }.distinctBy { it.pkg }.sortedBy { it.label.lowercase() }
    }.getOrDefault(emptyList())
  }

  /**
   * Falls back to "unknown-" plus the model when ANDROID_ID is unreadable or blank.
   */
  private fun deviceId(): String =
    runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
      .getOrNull()?.takeIf { it.isNotBlank() } ?: ("unknown-" + Build.MODEL)

  /**
   * A null versionName and a failed lookup both give "unknown".
   */
  private fun appVersion(): String =
    @Suppress("DEPRECATION") runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
      }
      .getOrNull() ?: "unknown"

  /**
   * Null when BatteryManager is unavailable or the reading falls outside 0..100.
   */
  private fun batteryPercent(): Int? {
    val bm = context.getSystemService(BatteryManager::class.java) ?: return null
    return runCatching { bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) }
      .getOrNull()?.takeIf { it in 0..100 }
  }

  private companion object {
    /** Refresh interval for the launchable-apps inventory. */
    const val INVENTORY_TTL_MS = 10 * 60 * 1000L
  }
}
