/*
 * Helpers that combine system-setting checks, format byte counts, tag log lines with session and
 * screen, and test locale signals.
 */
package com.taltetec

import kotlin.math.round

fun isVpnOrProxyActive(): Boolean =
    isVpnConnected() || isProxyActive()

/**
 * Uses binary units: 1 GiB or more shows as GB, anything smaller as MB, both rounded to two
 * decimals, so 1610612736 gives 1.5 GB.
 */
fun formatBytes(bytes: Long?): String {
    if (bytes == null) return "-"
    val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
    return if (gb >= 1.0) {
        "${round(gb * 100) / 100} GB"
    } else {
        val mb = bytes.toDouble() / (1024.0 * 1024.0)
        "${round(mb * 100) / 100} MB"
    }
}

fun isDateTimeFullyAutomatic(): Boolean =
    isAutoTimeEnabled() && isAutoTimeZoneEnabled()

internal fun decorateLogMessage(message: String, screenOverride: String? = null): String {
    // A null or blank override falls back to AppLogContext.screen.
    val screen = screenOverride?.trim().takeUnless { it.isNullOrBlank() } ?: AppLogContext.screen
    return "[session=${AppLogContext.sessionId}][screen=$screen] $message"
}

fun appLog(message: String) {
    AppLogger.i("App", message)
}
fun probablyIranianUser(): Boolean =
    runCatching {
        getDeviceLocaleInfo().let {
            it.timezoneTehran.second ||
                    it.languagePersian.second ||
                    it.regionIran.second ||
                    it.appleIdIran.second == true
        }
    }.getOrDefault(false)
