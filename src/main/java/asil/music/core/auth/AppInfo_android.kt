package asil.music.core.auth

/**
 * Returns fixed literals, so these must be edited by hand whenever the build version changes.
 */
actual fun appVersionName(): String = "2.5.2"
actual fun appVersionCode(): Int = 52
