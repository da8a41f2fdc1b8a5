/*
 * Builds a Material 3 Typography for the given app language. It picks a font family, then gives it
 * to all fifteen text styles. Every style uses 12sp text, an 18sp line height and Normal weight,
 * so the styles differ only in letter spacing. The function must run inside composition, because
 * the resource Font calls are composable.
 */
package asil.music.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import asil.music.settings.AppLanguage

import velmera.composeapp.generated.resources.Res
import velmera.composeapp.generated.resources.roboto_regular
import velmera.composeapp.generated.resources.yekan_medium

import org.jetbrains.compose.resources.Font

/**
 * Any language other than Persian gets the same two-font family, so the result depends only on
 * whether the language is Persian.
 */
@Composable
fun chakavakTypography(language: AppLanguage): Typography {
    // Only a Normal-weight Yekan face is registered, which matches the Normal weight that every
    // style below requests.
    val persian = FontFamily(Font(Res.font.yekan_medium, FontWeight.Normal))
    // Non-Persian text uses Roboto first and falls back to Yekan for Persian glyphs.
    val base = if (language == AppLanguage.Persian) {
        // Persian text uses the single Yekan face, with no Roboto in the family.
        persian
    } else {
        // Both fonts are registered at the same Normal weight, so their order here decides which
        // one is tried first.
        FontFamily(
            Font(Res.font.roboto_regular, FontWeight.Normal),
            Font(Res.font.yekan_medium, FontWeight.Normal),
        )
    }

    // Size gives no hierarchy here, because every style has a 1.5 line-height ratio (18sp / 12sp).
    // The display and headline styles set no letterSpacing, so they keep TextStyle's unspecified
    // default. The other styles range from 0.1sp (titleMedium, bodySmall) to 0.5sp (titleSmall and
    // all label styles).
    return Typography(
        displayLarge = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        displayMedium = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        displaySmall = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        headlineLarge = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        headlineMedium = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        headlineSmall = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        titleLarge = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.15.sp,
        ),
        titleMedium = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.1.sp,
        ),
        titleSmall = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.5.sp,
        ),
        bodyLarge = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.25.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.4.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.1.sp,
        ),
        labelLarge = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.5.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.5.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = base,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            letterSpacing = 0.5.sp,
        ),
    )
}
