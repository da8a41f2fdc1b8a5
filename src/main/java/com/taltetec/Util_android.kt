/*
 * Provides the Android side of app-wide helpers: network, VPN and proxy checks; launching
 * settings, browser and share screens; device and locale snapshots; logging; hiding the keyboard;
 * restarting the app; and a time-limited IP lookup. Most helpers use the single Application taken
 * from the Koin root scope when this file's top-level values initialize, so Koin must be started
 * before any function here is first called. Most helpers catch exceptions and return false, null
 * or -1 instead of throwing. The IP lookup runs on a throwaway executor, and the caller waits for
 * it for a bounded time.
 */
package com.taltetec

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import asil.music.core.di.AppEndpoints
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.koin.mp.KoinPlatform

/** The stand-in server answers the lookup when `chakavak.server` is set (AppEndpoints.server). */
private val IP_WHO_IS_URL = AppEndpoints.server?.let { "$it/ipwho/" } ?: "https://ipwho.is/"
/**
 * One value serves as the connect timeout, the read timeout and the caller's wait in future.get,
 * so the caller waits about 3 seconds at most, even though connect plus read could take 6.
 */
private const val IP_LOOKUP_TIMEOUT_MS = 3_000L
private const val GENERAL_UTIL_LOG_TAG = "GeneralUtil"

/**
 * Resolved eagerly from the Koin root scope. Because this is an Application context rather than an
 * Activity, every startActivity call in this file adds FLAG_ACTIVITY_NEW_TASK.
 */
private val appContext = KoinPlatform.getKoin().scopeRegistry.rootScope.get<Application>()

typealias PlatformContext = Context

fun getAppContext(): PlatformContext = appContext

fun getPlatformName() = "android"

fun currentMilliSecond() = System.currentTimeMillis()

@Suppress("DEPRECATION")
fun isInternetConnected(): Boolean = try {
    val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
} catch (_: Exception) {
    false
}

/**
 * Runs three checks in turn and returns at the first hit: VPN transport on the active network,
 * then on every network listed, then any up interface named tun*, ppp* or tap*. A VPN that is not
 * the default network fails the first check but can pass the second. An exception in the outer
 * block yields false.
 */
fun isVpnConnected(): Boolean {
    val connectivityManager =
        appContext.getSystemService(ConnectivityManager::class.java) ?: return false
    return try {
        val activeVpn = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        if (activeVpn) {
            return true
        }

        // If the scan of all networks fails, it is logged and treated as empty, so the
        // interface-name fallback still runs.
        val networks = try {
            connectivityManager.allNetworks
        } catch (e: Exception) {
            AppLogger.w(GENERAL_UTIL_LOG_TAG, "vpn network scan failed | error=${e.message}")
            emptyArray<Network>()
        }
        val hasVpnTransport = networks.any { network ->
            connectivityManager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        if (hasVpnTransport) {
            return true
        }

        // Interface names are lowercased before the prefix test, so "TUN0" also matches. A null
        // interface enumeration gives false, and an interface with no name is skipped.
        NetworkInterface.getNetworkInterfaces()?.toList()?.any { ni ->
            val name = ni.name?.lowercase() ?: return@any false
            ni.isUp && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("tap"))
        } ?: false
    } catch (_: Exception) {
        false
    }
}

/**
 * Checks only the HTTP proxy host in the active network's link properties. An absent or blank
 * host, or an exception, gives false.
 */
fun isProxyActive(): Boolean {
    val connectivityManager =
        appContext.getSystemService(ConnectivityManager::class.java) ?: return false
    return try {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return false
        val proxyHost = linkProperties.httpProxy?.host
        !proxyHost.isNullOrBlank()
    } catch (_: Exception) {
        false
    }
}

/**
 * Any failure to create or show the toast is swallowed, so a call that cannot show a toast does
 * nothing.
 */
fun appToast(message: String) {
    try {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {

    }
}

fun randomUUIDStr(): String = UUID.randomUUID().toString()

/**
 * Tries the actions from the most specific screen to the general one. Because `any` stops at the
 * first action that resolves and starts, at most one screen opens. An unresolved action is skipped
 * silently, a thrown error is logged before the next action is tried, and one summary warning is
 * logged if none opened.
 */
fun openVpnSettings() {
    val actions = listOf(
        Settings.ACTION_VPN_SETTINGS,
        Settings.ACTION_WIRELESS_SETTINGS,
        Settings.ACTION_SETTINGS
    )
    actions.any { action ->
        runCatching {
            val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(appContext.packageManager) != null) {
                appContext.startActivity(intent)
                AppLogger.i(GENERAL_UTIL_LOG_TAG, "openVpnSettings opened | action=$action")
                true
            } else {
                false
            }
        }.getOrElse { error ->
            AppLogger.w(
                GENERAL_UTIL_LOG_TAG,
                "openVpnSettings failed | action=$action | reason=${error.message.orEmpty()}"
            )
            false
        }
    }.also { opened ->
        if (!opened) {
            AppLogger.w(GENERAL_UTIL_LOG_TAG, "openVpnSettings failed | reason=no_supported_settings_activity")
        }
    }
}

/**
 * A missing setting defaults to 0, so both it and any read error give false. isAutoTimeZoneEnabled
 * below follows the same rule.
 */
fun isAutoTimeEnabled(): Boolean {
    return runCatching {
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    }.getOrDefault(false)
}

fun isAutoTimeZoneEnabled(): Boolean {
    return runCatching {
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1
    }.getOrDefault(false)
}

/**
 * There is no resolveActivity check here, so if no activity handles the date settings action, the
 * thrown error is swallowed and nothing opens.
 */
fun openDateTimeSettings() {
    try {
        appContext.startActivity(
            Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {

    }
}

fun openUrl(url: String): Boolean {
    val trimmedUrl = url.trim()
    if (trimmedUrl.isEmpty()) return false

    val normalizedUrl = when {
        trimmedUrl.startsWith("http://", ignoreCase = true) -> trimmedUrl
        trimmedUrl.startsWith("https://", ignoreCase = true) -> trimmedUrl
        else -> "https://$trimmedUrl"
    }.replace(" ", "%20")
    val uri = Uri.parse(normalizedUrl)
    val viewIntent = Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching {
        appContext.startActivity(viewIntent)
        true
    }.recoverCatching { error ->
        if (error !is ActivityNotFoundException) {
            AppLogger.w(GENERAL_UTIL_LOG_TAG, "openUrl failed | url=$normalizedUrl | reason=${error.message.orEmpty()}")
            return@recoverCatching false
        }

        val chooserIntent =
            Intent.createChooser(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE), null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(chooserIntent)
        true
    }.onFailure { error ->
        AppLogger.w(GENERAL_UTIL_LOG_TAG, "openUrl failed | url=$normalizedUrl | reason=${error.message.orEmpty()}")
    }.getOrDefault(false)
}

/**
 * Whether any share target exists is decided by resolving the plain SEND intent, not the chooser
 * wrapper. If nothing resolves, the user gets a toast instead. Other errors are swallowed.
 */
fun shareLink(url: String) {
    try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.type = "text/plain"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val chooser = Intent.createChooser(intent, "Share Link")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (intent.resolveActivity(appContext.packageManager) != null) {
            appContext.startActivity(chooser)
        } else {
            Toast.makeText(appContext, "No share app found", Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {

    }
}

/**
 * Each probe that can throw is wrapped on its own, so one failure leaves only that field null or
 * -1f and does not fail the whole snapshot. preferredLanguages holds only the default locale's
 * tag.
 */
fun takeDeviceSnapshot(): DeviceSnapshot {
    val device = "${Build.MANUFACTURER} ${Build.MODEL}"
    val hardware = Build.HARDWARE
    val os = Build.VERSION.RELEASE
    val model = Build.MODEL

    val packageManager = appContext.packageManager
    val packageInfo = runCatching {
        packageManager.getPackageInfo(appContext.packageName, 0)
    }.getOrNull()
    val versionName = packageInfo?.versionName
    val versionCode = packageInfo?.let {
        // longVersionCode exists from API 28 (P). Older releases fall back to the deprecated int
        // versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
        else @Suppress("DEPRECATION") it.versionCode.toString()
    }

    val locale = java.util.Locale.getDefault()
    val localeCode = locale.toLanguageTag()
    val languages = listOf(localeCode)

    val timeZoneName = TimeZone.getDefault().id

    val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    val batteryLevel = runCatching {
        // The capacity percent is scaled to a fraction, so 85 becomes 0.85. A negative reading or
        // a missing BatteryManager yields -1f.
        val pct = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        if (pct >= 0) pct / 100f else -1f
    }.getOrDefault(-1f)

    val cpuCount = Runtime.getRuntime().availableProcessors()
    val totalRam = runCatching {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val memInfo = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        memInfo.totalMem
    }.getOrNull()

    // Sizes of the data partition are block count times block size, so 1,000,000 blocks of 4096
    // bytes gives 4,096,000,000 bytes. Free space uses the blocks available to this app. On any
    // error, both values are null.
    val (totalStorage, freeStorage) = runCatching {
        val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
        val block = stat.blockSizeLong
        stat.blockCountLong * block to stat.availableBlocksLong * block
    }.getOrDefault(null to null)

    return DeviceSnapshot(
        platform = "Android",
        deviceName = device,
        hardwareModel = hardware,
        systemVersion = os,
        deviceModel = model,
        appVersion = versionName,
        appBuild = versionCode,
        locale = localeCode,
        preferredLanguages = languages,
        timeZoneId = timeZoneName,
        batteryLevel = batteryLevel,
        cpuCount = cpuCount,
        physicalMemoryBytes = totalRam,
        totalStorageBytes = totalStorage,
        freeStorageBytes = freeStorage
    )
}

/**
 * Does nothing when KeyboardHost gives no activity. The window token comes from the focused view,
 * else the decor view, else a new unattached View.
 */
fun hideKeyboard() {
    val activity = KeyboardHost.currentActivity() ?: return
    val view = activity.currentFocus ?: activity.window?.decorView ?: View(activity)
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(view.windowToken, 0)
    view.clearFocus()
}

/**
 * The `when` has no else branch, so it must cover every AppLogLevel. Adding a level requires a
 * mapping here.
 */
fun appLog(level: AppLogLevel, tag: String, message: String) {
    val priority = when (level) {
        AppLogLevel.Debug -> Log.DEBUG
        AppLogLevel.Info -> Log.INFO
        AppLogLevel.Warn -> Log.WARN
        AppLogLevel.Error -> Log.ERROR
    }
    Log.println(priority, tag, message)
}

fun isAppDebugLoggingEnabled(): Boolean {
    // Reads the debuggable flag of the installed application, not a build constant.
    return (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

/**
 * A locale counts as Persian-like if its language code is "fa" or if its tag or self-localized
 * language name contains "persian" or "farsi". The substring tests can only match names written in
 * Latin letters.
 */
private fun isLanguagePersianLike(locale: Locale): Boolean {
    val language = locale.language.lowercase(Locale.ROOT)
    if (language == "fa") return true

    val tag = locale.toLanguageTag().lowercase(Locale.ROOT)
    val displayLanguage = locale.getDisplayLanguage(locale).lowercase(Locale.ROOT)
    return tag.contains("persian") || tag.contains("farsi") ||
            displayLanguage.contains("persian") || displayLanguage.contains("farsi")
}

/**
 * A locale counts as Iran-like if its country code is "IR" in any case, or if its self-localized
 * country name contains "iran".
 */
private fun isRegionIranLike(locale: Locale): Boolean {
    val country = locale.country
    if (country.equals("IR", ignoreCase = true)) return true

    val displayCountry = locale.getDisplayCountry(locale).lowercase(Locale.ROOT)
    if (displayCountry.contains("iran")) return true

    return false
}

/**
 * Each field is a label/flag pair, with "—" as the label where there is no value. The time zone
 * counts as Tehran when its id contains "tehran", so "Asia/Tehran" gives true.
 */
fun getDeviceLocaleInfo(): DeviceLocaleInfo {
    val timeZoneName = TimeZone.getDefault().id
    val isTehranTime = timeZoneName.lowercase(Locale.ROOT).contains("tehran")

    val config = appContext.resources.configuration
    val primaryLocale = Locale.getDefault()

    // Check language (primary + declared fallbacks)
    val localeList = config.locales
    // Starts from the JVM default locale and is replaced by the first entry of the configured
    // locale list when that list is non-empty.
    var defaultLang = primaryLocale.toLanguageTag()

    var isPersianLang = isLanguagePersianLike(primaryLocale)
    // Index 0 is always visited before any break, so defaultLang is set even when the first entry
    // is itself Persian-like and the loop stops there.
    for (i in 0 until localeList.size()) {
        val loc = localeList[i]
        // The first configured locale decides the shown language tag
        if (i == 0) {
            defaultLang = loc.toLanguageTag()
        }
        if (isLanguagePersianLike(loc)) {
            isPersianLang = true
            break
        }
    }

    // Check region
    var isIranLocation = isRegionIranLike(primaryLocale)
    // The configured locales are searched only when the primary locale is not Iran-like. The label
    // still shows the primary locale's country, not the matching entry's.
    if (!isIranLocation) {
        for (i in 0 until localeList.size()) {
            val loc = localeList[i]
            if (isRegionIranLike(loc)) {
                isIranLocation = true
                break
            }
        }
    }

    // Not sampled on this platform
    val oemRegion = "—" to false
    val simIso = "—" to false

    return DeviceLocaleInfo(
        timezoneAuto = "—" to isAutoTimeZoneEnabled(),
        dateTimeAuto = "—" to isAutoTimeEnabled(),
        timezoneTehran = timeZoneName to isTehranTime,
        languagePersian = defaultLang.ifEmpty { "—" } to isPersianLang,
        keyboardPersian = "—" to false,
        vpnProxy = (if (isVpnOrProxyActive()) "Yes" else "No") to isVpnOrProxyActive(),
        simIran = simIso,
        regionIran = (primaryLocale.country.ifEmpty { "—" }) to isIranLocation,
        appleIdIran = oemRegion
    )
}

/**
 * Does nothing when the package has no launch intent. CLEAR_TASK together with NEW_TASK clears the
 * current task and starts the launch activity fresh.
 */
fun restartApp() {
    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return
    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(intent)
}

/**
 * fetchIpWho and fetchIpInfo both delegate to the same helper. The source string only changes the
 * log messages.
 */
fun fetchIpWho(): String? {
    return fetchIpPayloadWithHardTimeout(source = "fetchIpWho")
}

fun fetchIpInfo(): String? {
    return fetchIpPayloadWithHardTimeout(source = "fetchIpInfo")
}

/**
 * Blocks the caller for up to IP_LOOKUP_TIMEOUT_MS while a new single-thread executor performs the
 * GET. Returns the body text for a 2xx response, and null for a non-2xx response, a blank body, a
 * timeout or any other error.
 */
private fun fetchIpPayloadWithHardTimeout(source: String): String? {
    val executor = Executors.newSingleThreadExecutor()
    val callable = Callable<String?> {
        val connection = (URL(IP_WHO_IS_URL).openConnection() as HttpURLConnection)
        return@Callable try {
            connection.requestMethod = "GET"
            connection.connectTimeout = IP_LOOKUP_TIMEOUT_MS.toInt()
            connection.readTimeout = IP_LOOKUP_TIMEOUT_MS.toInt()
            // Reading responseCode is what sends the request. Codes outside 200..299 are logged
            // with the response message and give null.
            if (connection.responseCode !in 200..299) {
                AppLogger.w(
                    GENERAL_UTIL_LOG_TAG,
                    "$source non-2xx | code=${connection.responseCode} | message=${connection.responseMessage.orEmpty()}"
                )
                return@Callable null
            }

            // The reader is closed by use. A blank body becomes null, and the warning below is
            // logged.
            val body = connection.inputStream?.reader(Charsets.UTF_8)?.use { reader ->
                reader.readText().takeIf { it.isNotBlank() }
            }
            if (body.isNullOrBlank()) {
                AppLogger.w(GENERAL_UTIL_LOG_TAG, "$source empty body")
            }
            body
        } finally {
            // Runs on every path, including the early non-2xx return, so the connection is
            // released.
            connection.disconnect()
        }
    }

    val future = executor.submit(callable)
    return try {
        future.get(IP_LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (timeout: TimeoutException) {
        // cancel(true) interrupts the worker thread, so a blocked read can be abandoned.
        future.cancel(true)
        AppLogger.w(GENERAL_UTIL_LOG_TAG, "$source timeout | max_wait_ms=$IP_LOOKUP_TIMEOUT_MS")
        null
    } catch (error: Throwable) {
        AppLogger.w(GENERAL_UTIL_LOG_TAG, "$source failed | reason=${error.message.orEmpty()}")
        null
    } finally {
        // Runs after success, timeout and failure alike, so the executor's thread does not outlive
        // the call.
        executor.shutdownNow()
    }
}
