/*
 * Wraps content in MaterialTheme. The color scheme is picked from the theme setting, the
 * typography is built from the language, and the shapes are always ChakavakShapes.
 */
package asil.music.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import asil.music.settings.AppLanguage
import asil.music.settings.AppTheme

@Composable
fun ChakavakTheme(
    theme: AppTheme,
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    // This is read on every composition, so the System choice follows the device's dark mode when
    // that mode changes.
    val systemInDarkTheme = isSystemInDarkTheme()
    val dark = when (theme) {
        AppTheme.System -> systemInDarkTheme
        AppTheme.Light -> false
        AppTheme.Dark -> true
    }
    val colorScheme = if (dark) ChakavakDarkColorScheme else ChakavakLightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = chakavakTypography(language),
        shapes = ChakavakShapes,
        content = content,
    )
}
