/*
 * Groups the base addresses and secret that initKoin reads through appConfig().
 */
package asil.music.core.di

data class AppConfig(val apiBase: String, val mediaBase: String, val secret: String, val versionApiBase: String? = null)
