package asil.music.core.vm

import kotlin.text.trim

private const val LOG_TAG = "AppController"
private const val SPLASH_TAG = "SplashFlow"
private const val USER_INFO_TAG = "UserInfoFlow"

/**
 * These key names are stored in persisted preferences, so renaming one makes values saved earlier
 * unreachable.
 */
private const val SETTINGS_LANGUAGE_KEY = "language"
private const val VERSION_KEY_CATEGORY = "version.category"
private const val VERSION_KEY_MUSIC = "version.music"
private const val VERSION_KEY_QUESTION = "version.question"

private const val IUSER_SECURE_KEY = "iuser"
private const val DEVICE_CTX_IP_KEY = "device.ctx.ip"
private const val DEVICE_CTX_COUNTRY_KEY = "device.ctx.country"
private const val DEVICE_CTX_REGION_KEY = "device.ctx.region"
private const val DEVICE_CTX_CITY_KEY = "device.ctx.city"
private const val DEVICE_CTX_SOURCE_KEY = "device.ctx.source"

/**
 * When false, the splash environment gates stay in force.
 */
private const val BYPASS_SPLASH_ENV_GATES = false
private const val LISTEN_PARENT_ID = 100L

// Trimmed value, with null and dash placeholders turned into an empty string.
private fun String?.apiField(): String = when (val s = this?.trim() ?: "") {
    "-", "\u2014" -> ""
    else -> s
}
