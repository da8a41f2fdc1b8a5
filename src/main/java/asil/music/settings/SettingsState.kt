/*
 * Holds the user's settings as Compose state, so any composable reading them recomposes when one
 * changes. toData and applyFrom convert to and from the stored SettingsData form. toData copies
 * values unchanged, while applyFrom clamps the two size values into fixed ranges.
 */
package asil.music.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import asil.music.core.store.SettingsData
import kotlin.ranges.coerceIn

class SettingsState {
    var language by mutableStateOf(defaultAppLanguage())

    var fontScale by mutableStateOf(1.1666666f)

    var theme by mutableStateOf(AppTheme.Light)

    var keepScreenOn by mutableStateOf(true)

    var lyricFontSp by mutableStateOf(16f)

    fun toData(): SettingsData = SettingsData(
        language = language,
        fontScale = fontScale,
        theme = theme,
        keepScreenOn = keepScreenOn,
        lyricFontSp = lyricFontSp,
    )

    fun applyFrom(data: SettingsData) {
        language = data.language
        // A stored value outside the range is pulled to the nearest bound: 2.0 becomes 1.6666666,
        // and 0.5 becomes 1.
        fontScale = data.fontScale.coerceIn(1f, 1.6666666f)
        theme = data.theme
        keepScreenOn = data.keepScreenOn
        // A stored 30 becomes 28, and 10 becomes 14.
        lyricFontSp = data.lyricFontSp.coerceIn(14f, 28f)
    }
}
