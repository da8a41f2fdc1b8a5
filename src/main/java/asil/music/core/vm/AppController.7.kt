package asil.music.core.vm

import asil.music.core.auth.smsHashCode
import asil.music.core.nav.RootRoute
import asil.music.platform
import asil.music.strings.Strings
import com.taltetec.AppLogger
import com.taltetec.currentMilliSecond
import com.taltetec.isAutoTimeEnabled
import com.taltetec.isAutoTimeZoneEnabled
import com.taltetec.isInternetConnected
import com.taltetec.isVpnOrProxyActive
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Coordinates the splash flow: gate checks, error text for the user, and where the app routes once
 * a step finishes. All asynchronous work runs in the injected scope.
 */
class AppController(private val scope: CoroutineScope) {

    /**
     * Only acts while on Main. It sends the user back to Splash when the time or time-zone setting
     * is no longer automatic. The flags are cleared so the date-time gate is the only splash panel
     * shown, with no retry, update or error leftovers.
     */
    fun enforceDateTimeAutoGateOnResume() {
        if (rootRoute != RootRoute.Main) return
        if (isDateTimeFullyAutomatic()) return

        AppLogger.w("SplashFlow", "runtime_gate_blocked | step=date_time_auto | reason=manual_mode_after_resume")
        splashLanguagePickerVisible = false
        splashDateTimeGateVisible = true
        splashVpnProxyGateVisible = false
        splashShowRetry = false
        splashRetryLoading = false
        forceUpdateLink = null
        forceUpdateMessage = null
        forceUpdateRequired = false
        error = null
        splashErrorTitle = null
        rootRoute = RootRoute.Splash
    }

    fun continueWithoutUpdate() {
        if (forceUpdateRequired) {
            AppLogger.w("SplashFlow", "action blocked | continue_without_update | reason=force_update")
            return
        }
        AppLogger.i("SplashFlow", "action | continue_without_update")
        forceUpdateLink = null
        forceUpdateMessage = null
        scope.launch {
            pushNetworkLoading()
            try {
                // A blank token with the auth gate required routes to Auth without fetching
                // protected data.
                if (shouldRequireAuthGate() && auth.token.isBlank()) {
                    AppLogger.w("AppController", "SYNC_GUARD continue without update -> auth required")
                    AppLogger.i("SplashFlow", "continue_without_update finished | route=auth")
                    rootRoute = RootRoute.Auth
                } else {
                    fetchProtectedData()
                    AppLogger.i("SplashFlow", "continue_without_update finished | route=main")
                    rootRoute = RootRoute.Main
                }
            } catch (error: Throwable) {
                AppLogger.e("AppController", "APP_ERROR continueWithoutUpdate", error)
                AppLogger.e("SplashFlow", "continue_without_update failed", error)
                applySplashNetworkErrorState()
                splashShowRetry = true
                rootRoute = RootRoute.Splash
            } finally {
                popNetworkLoading()
            }
        }
    }

    /**
     * Example: " 09123456789 " trims to 11 characters starting with 09, and becomes
     * "+989123456789". Other input is returned trimmed but otherwise unchanged.
     */
    private fun normalizeMobile(raw: String): String {
        val value = raw.trim()
        return if (value.startsWith("09") && value.length == 11) {
            // Because the value starts with "09", the first "0" is the leading digit.
            value.replaceFirst("0", "+98")
        } else {
            value
        }
    }

    /**
     * Returns at most 140 characters of readable server text. Otherwise it falls back to the
     * generic retry message.
     */
    private fun extractShortServerMessage(throwable: Throwable): String {
        val raw = throwable.message.orEmpty().trim()
        if (raw.isBlank()) return Strings.networkRetryMessage

        // Takes text after the first ": " (or all of it), then text after "HTTP ". Without "HTTP "
        // the result is empty, so the fallback is returned.
        val cleaned = raw
            .substringAfter(": ", raw)
            .substringAfter("HTTP ", "")
            .trim()

        // Example: "Error: HTTP 400 {\"message\":\"Invalid code\"}" cleans to "400 {...}" and
        // captures "Invalid code".
        val fromJson = Regex("\"(?:message|detail|error|msg)\"\\s*:\\s*\"([^\"]+)\"")
            .find(cleaned)
            ?.groupValues
            ?.getOrNull(1)

        // Uses only the first line, strips quotes and collapses whitespace runs to single spaces.
        val line = (fromJson ?: cleaned)
            .lineSequence()
            .firstOrNull()
            .orEmpty()
            .trim()
            .trim('"')
            .replace(Regex("\\s+"), " ")

        if (line.isBlank()) return Strings.networkRetryMessage
        if (isTechnicalErrorMessage(line)) return Strings.networkRetryMessage
        return line.take(140)
    }

    /**
     * Returns true for text that looks like a library, transport or parser message, so it is never
     * shown to users. Matching is case-insensitive through the lowercased copy.
     */
    private fun isTechnicalErrorMessage(message: String): Boolean {
        val normalized = message.trim()
        if (normalized.isBlank()) return true

        val lower = normalized.lowercase()
        val technicalKeywords = listOf(
            "exception",
            "illegalstate",
            "stacktrace",
            "ktor",
            "nsurlerror",
            "ssl",
            "tls",
            "timeout",
            "timed out",
            "failed to connect",
            "unable to",
            "connection reset",
            "econnreset",
            "handshake",
            "http ",
            "https://",
            "http://",
            "status=",
            "code=",
            "host",
            "socket",
            "json",
            "parse",
            "serialization",
            "serializer",
            "request",
            "response",
            "expected",
            "received",
            "byte",
            "bytes",
            "eof",
            "end of input",
            "nullpointer",
            "illegal argument",
            "illegalargument",
            "unknownhost",
            "network is unreachable",
            "channel",
            "stream",
        )

        // Substring matching is broad, for example "request" rejects "Bad Request" and "host"
        // rejects "ghost".
        if (technicalKeywords.any { lower.contains(it) }) return true

        // Hide raw payload/json/status-like strings.
        if (normalized.contains("{") || normalized.contains("}") || normalized.contains("[") || normalized.contains("]")) {
            return true
        }
        // Catches forms like "HTTP 500" or "http500".
        if (Regex("(?i)\\bhttp\\s*\\d{3}\\b").containsMatchIn(normalized)) return true
        if (Regex("(?i)\\b\\w+exception\\b").containsMatchIn(normalized)) return true
        if (Regex("(?i)expected\\s+\\d+\\s+bytes?.*received\\s+\\d+\\s+bytes?").containsMatchIn(normalized)) return true
        if (Regex("(?i)\\b(?:line|column|offset)\\s*\\d+\\b").containsMatchIn(normalized)) return true

        return false
    }

    /**
     * Any name without "Android" maps to "ios".
     */
    private fun verificationIdPlatformPrefix(): String {
        val platformName = platform.name
        return when {
            platformName.contains("Android", ignoreCase = true) -> "android"
            platformName.contains("iPadOS", ignoreCase = true) -> "ios"
            platformName.contains("iOS", ignoreCase = true) -> "ios"
            platformName.contains("iPhone OS", ignoreCase = true) -> "ios"
            else -> "ios"
        }
    }

    private fun smsHashCodeForApi(): String {
        // Blank or whitespace-only hashes become "---", so the field is never empty.
        return smsHashCode.trim().ifBlank { "---" }
    }

    private fun autoVerificationId(): String {
        // Example result: "android-1700000000000-123456". The random part is always six digits.
        return "${verificationIdPlatformPrefix()}-${currentMilliSecond()}-${Random.nextInt(100000, 999999)}"
    }

    private fun isIosPlatform(): Boolean {
        // Unlike the prefix chooser, "iPadOS" does not match here.
        return platform.name.contains("iOS", ignoreCase = true)
    }

    private fun hasInternetConnection(): Boolean {
        // A probe that throws counts as offline.
        return runCatching { isInternetConnected() }.getOrDefault(false)
    }

    private fun hasVpnOrProxyConnection(): Boolean {
        // A probe that throws counts as no VPN or proxy.
        return runCatching { isVpnOrProxyActive() }.getOrDefault(false)
    }

    /**
     * Both settings must be automatic. A failing probe counts as manual, which keeps the gate
     * closed.
     */
    private fun isDateTimeFullyAutomatic(): Boolean {
        val autoTime = runCatching { isAutoTimeEnabled() }.getOrDefault(false)
        val autoTimeZone = runCatching { isAutoTimeZoneEnabled() }.getOrDefault(false)
        return autoTime && autoTimeZone
    }

    /**
     * Picks the title and message by checking connectivity at the moment of failure: "connection
     * failed" when online, "internet disconnected" otherwise.
     */
    private fun applySplashNetworkErrorState() {
        if (hasInternetConnection()) {
            splashErrorTitle = Strings.splashConnectionFailedTitle
            error = Strings.splashConnectionFailedMessage
            AppLogger.w("SplashFlow", "network_error_state | type=connection_failed")
        } else {
            splashErrorTitle = Strings.splashInternetDisconnectedTitle
            error = Strings.splashInternetDisconnectedMessage
            AppLogger.w("SplashFlow", "network_error_state | type=internet_disconnected")
        }
    }
}
