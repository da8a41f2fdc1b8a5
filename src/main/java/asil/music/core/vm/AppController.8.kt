/*
 * Gathers a device snapshot and IP geolocation during the splash flow, logging each step under the
 * "SplashFlow" tag. collectAndLogDeviceContext runs the sequence: the snapshot first, then the
 * ipWho lookup, then the ipInfo lookup only if ipWho came back blank. resolveIpGeo then merges the
 * two raw JSON bodies into an IpGeoSummary. A resolved summary is written to the cache, and an
 * unresolved one is replaced by the cached copy when one exists. logPreVersionContext is a
 * separate logging helper that prints missing device fields as "-".
 */
package asil.music.core.vm

import com.taltetec.AppLogger
import com.taltetec.DeviceSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Startup code that gathers device details and IP geolocation, logs them,
// and falls back to cached geolocation.
class AppController {

    /**
     * Every step's exceptions are caught and logged as warnings, so the method always returns a
     * result; a failed part comes back as null or as "-" fields.
     */
    private suspend fun collectAndLogDeviceContext(): DeviceContextResult {
        AppLogger.i("SplashFlow", "step=device_context | action=start")

        // A null snapshot means collection threw; the logging below then skips it, and the result
        // carries null.
        val snapshot =
            runCatching { withContext(Dispatchers.Default) { collectDeviceSnapshot() } }
                .onFailure { error ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=device_snapshot_failed | reason=${error.message.orEmpty()}",
                    )
                }
                .getOrNull()

        if (snapshot != null) {
            AppLogger.i(
                "SplashFlow",
                "device_snapshot | platform=${snapshot.platform} | model=${snapshot.deviceModel.orEmpty()} | os=${snapshot.systemVersion.orEmpty()} | locale=${snapshot.locale.orEmpty()} | timezone=${snapshot.timeZoneId.orEmpty()}",
            )
        }

        val ipWho =
            runCatching { withContext(Dispatchers.Default) { fetchIpWhoRaw() } }
                .onFailure { error ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ipwho_failed | reason=${error.message.orEmpty()}",
                    )
                }
                .getOrNull()
        // Logs only whether a body arrived and its length, never its content.
        AppLogger.i(
            "SplashFlow",
            "step=device_context | source=ipwho | received=${!ipWho.isNullOrBlank()} | size=${ipWho?.length ?: 0}",
        )

        // The second service is only asked when the first one returned nothing usable.
        val ipInfo =
            if (ipWho.isNullOrBlank()) {
                runCatching { withContext(Dispatchers.Default) { fetchIpInfoRaw() } }
                    .onFailure { error ->
                        AppLogger.w(
                            "SplashFlow",
                            "step=device_context | action=ipinfo_failed | reason=${error.message.orEmpty()}",
                        )
                    }
                    .getOrNull()
            } else {
                null
            }
        // This uses the same condition as the fetch above, so the ipinfo line is logged exactly
        // when that request was attempted.
        if (ipWho.isNullOrBlank()) {
            AppLogger.i(
                "SplashFlow",
                "step=device_context | source=ipinfo | received=${!ipInfo.isNullOrBlank()} | size=${ipInfo?.length ?: 0}",
            )
        }

        // If ipWho is non-blank but not a JSON object, ipInfo was never fetched, so both parse to
        // null and source becomes "none".
        val resolved = resolveIpGeo(ipWho = ipWho, ipInfo = ipInfo)
        val ipGeo =
            if (resolved.source != "none") {
                // Any object that parses counts as resolved, so a body of "{}" gives "-" in every
                // field with source "ipwho" and still overwrites the cache.
                storeCachedIpGeo(resolved)
                resolved
            } else {
                readCachedIpGeo()?.let { cached ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ip_geo_fallback_cached | cached_source=${cached.source}",
                    )
                    // The source is relabelled so logs and callers can tell a stored value from a
                    // fresh lookup; the original source appears only in the warning above.
                    cached.copy(source = "cached")
                } ?: run {
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ip_geo_unavailable | reason=external_services_blocked_or_unreachable",
                    )
                    // With no cache, the all-"-" summary with source "none" is returned as is.
                    resolved
                }
            }

        AppLogger.i(
            "SplashFlow",
            "ip_geo | source=${ipGeo.source} | ip=${ipGeo.ip} | country=${ipGeo.country} | region=${ipGeo.region} | city=${ipGeo.city}",
        )
        AppLogger.i("SplashFlow", "step=device_context | action=done")

        // The raw ipWho body is passed on only when it is non-blank; the ipInfo body is never
        // returned.
        return DeviceContextResult(
            snapshot,
            ipGeo,
            ipWho?.takeIf { it.isNotBlank() },
        )
    }

    private fun logPreVersionContext(
        selectedLanguage: String,
        internetConnected: Boolean,
        vpnOrProxyActive: Boolean,
        ipGeo: IpGeoSummary,
        snapshot: DeviceSnapshot?,
    ) {
        AppLogger.i(
            "SplashFlow",
            "pre_version_context | lang=$selectedLanguage | net=$internetConnected | vpn_proxy=$vpnOrProxyActive | ip=${ipGeo.ip} | country=${ipGeo.country} | region=${ipGeo.region} | source=${ipGeo.source} | device_platform=${snapshot?.platform.orDash()} | device_model=${snapshot?.deviceModel.orDash()} | device_os=${snapshot?.systemVersion.orDash()} | device_locale=${snapshot?.locale.orDash()} | device_timezone=${snapshot?.timeZoneId.orDash()} | app_version=${snapshot?.appVersion.orDash()} | app_build=${snapshot?.appBuild.orDash()}",
        )
    }

    private fun resolveIpGeo(
        ipWho: String?,
        ipInfo: String?,
    ): IpGeoSummary {
        val whoObject = parseJsonObject(ipWho)
        val infoObject = parseJsonObject(ipInfo)
        val ip =
            string(whoObject, "ip")
                ?: string(infoObject, "ip")
                ?: "-"
        val country =
            string(whoObject, "country")
                ?: string(infoObject, "country")
                ?: "-"
        val region =
            string(whoObject, "region")
                ?: string(infoObject, "region")
                ?: "-"
        val city =
            string(whoObject, "city")
                ?: string(infoObject, "city")
                ?: "-"
        val source =
            when {
                whoObject != null -> "ipwho"
                infoObject != null -> "ipinfo"
                else -> "none"
            }
        return IpGeoSummary(
            ip = ip,
            country = country,
            region = region,
            city = city,
            source = source,
        )
    }

    /**
     * Null or blank input, a parse error and a non-object root all become null, so callers never
     * see an exception from parsing.
     */
    private fun parseJsonObject(raw: String?): JsonObject? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            Json.parseToJsonElement(raw).jsonObject
        }.getOrNull()
    }

    private fun string(
        obj: JsonObject?,
        key: String,
    ): String? {
        if (obj == null) return null
        val element = obj[key]?.jsonPrimitive ?: return null
        // JSON null and blank strings both become null, so the caller's ?: chain moves on to the
        // next source; numbers and booleans come back as their text.
        return element.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /**
     * Used for log fields, so null and blank values print alike as "-".
     */
    private fun String?.orDash(): String = this?.takeIf { it.isNotBlank() } ?: "-"
}
