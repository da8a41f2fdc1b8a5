/*
 * Defines the two fixed Material 3 color schemes that the app theme picks between, one light and
 * one dark. Every color is fully opaque, and each fill role is paired with an on-color for content
 * drawn on that fill. The two schemes mirror each other: each inversePrimary is the other scheme's
 * primary, and each dark on-container color equals the matching light container fill. Any role not
 * listed keeps the default value that lightColorScheme or darkColorScheme supplies.
 */
package asil.music.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * In the light scheme, background, surface, surfaceBright and surfaceContainerLowest all share one
 * value. The surfaceContainer steps darken from Low through Highest, so nested containers stay
 * distinct. onBackground and onSurface also share one text color.
 */
val ChakavakLightColorScheme = lightColorScheme(
    primary = Color(0xFF7B3F8C),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF1D9F8),
    onPrimaryContainer = Color(0xFF2F0A3C),
    inversePrimary = Color(0xFFE5B7F0),
    secondary = Color(0xFF556070),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD9E2F6),
    onSecondaryContainer = Color(0xFF121C2B),
    tertiary = Color(0xFF6C5678),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFF2DAFF),
    onTertiaryContainer = Color(0xFF261331),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1A1B20),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1B20),
    surfaceVariant = Color(0xFFE0E2EC),
    onSurfaceVariant = Color(0xFF434750),
    inverseSurface = Color(0xFF2E3036),
    inverseOnSurface = Color(0xFFF1F0F7),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF737780),
    outlineVariant = Color(0xFFC3C7D1),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFD9DAE1),
    surfaceContainer = Color(0xFFEEEFF6),
    surfaceContainerHigh = Color(0xFFE8E9F0),
    surfaceContainerHighest = Color(0xFFE2E3EA),
    surfaceContainerLow = Color(0xFFF5F6FD),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)
/**
 * In the dark scheme, background, surface and surfaceDim share one value, and
 * surfaceContainerLowest sits darker still. The container steps lighten from Low through Highest
 * up to surfaceBright. inverseSurface reuses onSurface, and outlineVariant reuses surfaceVariant.
 */
val ChakavakDarkColorScheme = darkColorScheme(
    primary = Color(0xFFE5B7F0),
    onPrimary = Color(0xFF4B1B59),
    primaryContainer = Color(0xFF633073),
    onPrimaryContainer = Color(0xFFF1D9F8),
    inversePrimary = Color(0xFF7B3F8C),
    secondary = Color(0xFFBDC6DA),
    onSecondary = Color(0xFF273141),
    secondaryContainer = Color(0xFF3D4757),
    onSecondaryContainer = Color(0xFFD9E2F6),
    tertiary = Color(0xFFD7BEE3),
    onTertiary = Color(0xFF3B2946),
    tertiaryContainer = Color(0xFF523F5E),
    onTertiaryContainer = Color(0xFFF2DAFF),
    background = Color(0xFF0F1B2D),
    onBackground = Color(0xFFE1E8F5),
    surface = Color(0xFF0F1B2D),
    onSurface = Color(0xFFE1E8F5),
    surfaceVariant = Color(0xFF414854),
    onSurfaceVariant = Color(0xFFC1C7D5),
    inverseSurface = Color(0xFFE1E8F5),
    inverseOnSurface = Color(0xFF1C2A3B),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8B92A0),
    outlineVariant = Color(0xFF414854),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFF344254),
    surfaceDim = Color(0xFF0F1B2D),
    surfaceContainer = Color(0xFF1B2738),
    surfaceContainerHigh = Color(0xFF253142),
    surfaceContainerHighest = Color(0xFF303C4D),
    surfaceContainerLow = Color(0xFF172334),
    surfaceContainerLowest = Color(0xFF0A1625),
)
