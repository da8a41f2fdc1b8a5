/*
 * Holds device, app and user details in one serializable request record; every field defaults to
 * an empty string except seenAd, which defaults to false.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any of these
 * keys, and a default-configured Json omits properties still at their defaults when encoding.
 */
@Serializable
data class AppLogRequest(
    val androidVersion: String = "",
    val appName: String= "",
    val brand: String= "",
    val description: String = "",
    val fcmToken: String= "",
    val firstName: String = "",
    val ipAddress: String= "",
    val lastName: String = "",
    val locale: String= "",
    val manufacture: String= "",
    val mobile: String = "",
    val model: String= "",
    val sdk: String = "",
    val seenAd: Boolean = false,
    val timeZone: String = "",
    val token: String = "",
    val versionCode: String = "",
    val versionName: String = "",
)
