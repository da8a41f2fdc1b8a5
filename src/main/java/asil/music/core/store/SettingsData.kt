/*
 * Holds the display and lyric preferences as an immutable value, with defaults for any field a
 * caller omits.
 */
package asil.music.core.store

import asil.music.settings.AppLanguage
import asil.music.settings.AppTheme
import asil.music.settings.defaultAppLanguage

data class SettingsData(
    val language: AppLanguage = defaultAppLanguage(),
    val fontScale: Float = 1.1666666f,
    val theme: AppTheme = AppTheme.Light,
    val keepScreenOn: Boolean = true,
    val lyricFontSp: Float = 16f
)
