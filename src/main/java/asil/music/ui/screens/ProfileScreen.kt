/*
 * Compose UI for the profile tab, the settings page, a language picker dialog and a logout
 * confirmation dialog. Both screens share one mutable SettingsState: a tap first changes a field
 * on it and then hands settings.toData() to the caller's persist callback, so the saved snapshot
 * already holds the new value. Theme, keep-screen-on and language are saved as soon as they
 * change. Font size is staged in local slider state and written to fontScale only when the apply
 * button is pressed. Font size in sp and the stored scale are tied through the 12sp base, so scale
 * equals size divided by 12, within 12..20sp.
 */
package asil.music.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import asil.music.core.store.AuthData
import asil.music.core.store.SettingsData
import asil.music.settings.AppLanguage
import asil.music.settings.AppTheme
import asil.music.settings.SettingsState
import asil.music.settings.appLanguagePickerOrder
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogMessage
import asil.music.ui.components.AppDialogTitle
import asil.music.ui.profile.isIranianTimezoneUser
import velmera.composeapp.generated.resources.Res
import velmera.composeapp.generated.resources.logo_primary
import org.jetbrains.compose.resources.painterResource
import kotlin.math.abs

/**
 * Lower end of the font slider in sp, and also the size that a stored scale of 1.0 maps to.
 */
private const val APP_FONT_MIN_SP = 12f
/**
 * Upper end of the slider; with the 12sp base this caps the scale that can be applied at 20 / 12,
 * about 1.667.
 */
private const val APP_FONT_MAX_SP = 20f

/**
 * Turns a stored scale into a slider value. For example, 1.25 gives 15sp, 2.0 gives 24 which is
 * clamped to 20, and 0.8 gives 9.6 which is raised to 12, so out-of-range scales show at the
 * nearest edge.
 */
private fun appFontSizeFromScale(scale: Float): Float =
    (scale * APP_FONT_MIN_SP).coerceIn(APP_FONT_MIN_SP, APP_FONT_MAX_SP)

/**
 * Builds the profile list in a fixed order: header, optional subscription, settings, dark mode,
 * rating, optional support, then logout. Navigation and logout are left to the caller's callbacks.
 * The theme switch writes straight into settings and persists it.
 */
@Composable
fun ProfileScreen(
    auth: AuthData,
    avatarUrl: String,
    onOpenSubscription: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSupport: () -> Unit,
    onLogoutClick: () -> Unit,
    showMobile: Boolean = true,
    showSubscription: Boolean = true,
    showSupport: Boolean = true,
    settings: SettingsState,
    onPersistSettings: (SettingsData) -> Unit,
) {
    // remember has no keys, so the timezone check runs once while this screen stays in composition
    // and is not re-evaluated on recomposition.
    val isIranianUser = remember { isIranianTimezoneUser() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header item holds the logo, the optional mobile number and a 48dp gap before the
        // first row.
        item {
            Image(
                painter = painterResource(Res.drawable.logo_primary),
                contentDescription = null,
                modifier = Modifier.padding(top = 24.dp).size(150.dp),
            )
            val mobile = auth.mobile
            // The number is shown only when the caller allows it and auth.mobile has non-space
            // content, so an empty login leaves just the logo.
            if (showMobile && mobile.isNotBlank()) {
                val titleStyle = MaterialTheme.typography.titleMedium
                Text(
                    text = toIranMobileDisplay(mobile, settings.language),
                    modifier = Modifier.padding(4.dp),
                    style = titleStyle.copy(fontSize = (titleStyle.fontSize.value + 2f).sp, lineHeight = (titleStyle.lineHeight.value + 2f).sp),
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(48.dp))
        }

        // The subscription row needs both the timezone check and showSubscription to be true.
        if (isIranianUser && showSubscription) {
            item {
                ProfileRow(premiumIcon, Strings.profileSubscription, onOpenSubscription)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            }
        }

        item {
            ProfileRow(settingsIcon, Strings.profileSetting, onOpenSettings)
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        }

        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label area takes the remaining width and toggles the same theme as the
                // switch, so a tap on the text or on the switch has the same effect.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable {
                            // Any value other than Dark, not only Light, turns into Dark here.
                            // Mutating before toData() makes the persisted data carry the new
                            // theme.
                            settings.theme = if (settings.theme == AppTheme.Dark) AppTheme.Light else AppTheme.Dark
                            onPersistSettings(settings.toData())
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.DarkMode, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(
                        Strings.profileDarkMode,
                        modifier = Modifier.padding(start = 16.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The switch is checked only for Dark. Turning it off always sets Light.
                Switch(
                    checked = settings.theme == AppTheme.Dark,
                    onCheckedChange = {
                        settings.theme = if (it) AppTheme.Dark else AppTheme.Light
                        onPersistSettings(settings.toData())
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.primary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                    ),
                )
            }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        }

        item(content = ratingItem)

        // The support row appears only when both the timezone check and the caller flag allow it;
        // the logout row below it is always there.
        if (isIranianUser && showSupport) {
            item {
                ProfileRow(chatIcon, Strings.profileSupport, onOpenSupport)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            }
        }

        // The logout row calls onLogoutClick directly and opens no dialog of its own.
        item { ProfileRow(logoutIcon, Strings.profileLogout, onLogoutClick) }

        item(content = bottomSpacer)
    }
}

// Normalizes to a local 09xxxxxxxxx number; Persian UI shows it in Persian digits.
private fun toIranMobileDisplay(mobile: String, language: AppLanguage): String {
    // Keeps only digits and maps Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits
    // to ASCII. Plus signs, spaces and dashes are dropped, so "+98 912-345-6789" becomes
    // "989123456789".
    val ascii = mobile.mapNotNull { c ->
        when (c) {
            in '0'..'9' -> c
            in '\u06F0'..'\u06F9' -> Char(code = c.code - 0x06F0 + '0'.code)
            in '\u0660'..'\u0669' -> Char(code = c.code - 0x0660 + '0'.code)
            else -> null
        }
    }.joinToString("")
    var normalized = ascii
    // The "0098" case must come before the "0" case because it also starts with "0". For example,
    // "00989123456789" (14 digits) gives "09123456789", and "989123456789" (12 digits) gives
    // "09123456789". Extra trailing digits are cut after ten.
    when {
        normalized.startsWith("0098") && normalized.length >= 14 ->
            normalized = "0" + normalized.drop(4).take(10)
        normalized.startsWith("98") && normalized.length >= 12 ->
            normalized = "0" + normalized.drop(2).take(10)
        normalized.startsWith("0") && normalized.length >= 11 ->
            normalized = normalized.take(11)
    }
    // A bare ten-digit number such as "9123456789" gets its leading zero and becomes
    // "09123456789".
    if (normalized.length == 10) normalized = "0$normalized"
    // Only an 11-digit result starting with "09" is reformatted. Anything else falls through and
    // the caller's original string is shown unchanged, not the digits-only form.
    if (normalized.length == 11 && normalized.startsWith("09")) {
        return when (language) {
            // Each ASCII digit d becomes U+06F0 + d, so "0912" is rendered with the Persian zero,
            // nine, one and two.
            AppLanguage.Persian -> normalized.map { c -> Char(code = c.code - '0'.code + 0x06F0) }.joinToString("")
            else -> normalized
        }
    }
    return mobile
}

/**
 * Because clickable comes before padding, the touch and ripple area covers the full padded row,
 * not just the icon and text.
 */
@Composable
internal fun ProfileRow(icon: @Composable () -> Unit, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(text, modifier = Modifier.fillMaxWidth().padding(start = 16.dp), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Language and keep-screen-on are persisted the moment they change. Font size is held in fontSize
 * until the apply button writes it as a scale.
 */
@Composable
fun SettingsScreen(
    settings: SettingsState,
    onBack: () -> Unit,
    onPersist: (SettingsData) -> Unit,
) {
    // Local flag for the language dialog; it resets to closed whenever this screen leaves
    // composition.
    var showLanguagePicker by remember { mutableStateOf(false) }

    // Keyed on settings.fontScale, so the slider keeps its dragged value across recompositions. It
    // re-derives from the stored scale only when that scale changes, for example after apply.
    var fontSize by remember(settings.fontScale) {
        mutableStateOf(appFontSizeFromScale(settings.fontScale))
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = arrowBackIcon)
            Text(Strings.settings, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        }
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showLanguagePicker = true }
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.appLanguage, style = MaterialTheme.typography.bodyLarge)
            // The trailing label shows the current language by its native name, read fresh on
            // every recomposition.
            Text(Strings.languageNativeLabel(settings.language), style = MaterialTheme.typography.bodyLarge)
        }
        HorizontalDivider()

        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.keepScreen, modifier = Modifier.padding(start = 16.dp).weight(1f), style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = settings.keepScreenOn,
                onCheckedChange = {
                    settings.keepScreenOn = it
                    onPersist(settings.toData())
                },
                modifier = Modifier.padding(end = 8.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.primary,
                    checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                ),
            )
        }
        HorizontalDivider()

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.appFontSize, style = MaterialTheme.typography.bodyLarge)
            // toInt truncates, so a slider value of 15.7 is shown as "15".
            Text(fontSize.toInt().toString(), style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.height(4.dp))
        // The slider is forced into left-to-right so the smaller sizes stay on the left, even when
        // the rest of the layout is right-to-left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Slider(
                value = fontSize,
                onValueChange = { fontSize = it.coerceIn(APP_FONT_MIN_SP, APP_FONT_MAX_SP) },
                valueRange = APP_FONT_MIN_SP..APP_FONT_MAX_SP,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                ),
            )
        }
        val appScale = appScaleFromFontSize(fontSize)
        // The 0.001 tolerance ignores float noise. With a stored 1.25 and the slider at 15, the
        // scale is 1.25 and apply stays disabled. A stored 2.0 shows the slider at 20, which gives
        // 1.667, so apply is enabled right away.
        val canApply = abs(appScale - settings.fontScale) > 0.001f
        FilledTonalButton(
            onClick = {
                settings.fontScale = appScale
                onPersist(settings.toData())
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            enabled = canApply,
        ) {
            applyButtonText()
        }
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }

    // The dialog is emitted after the Column, so it sits outside the page layout and only while
    // the flag is set.
    if (showLanguagePicker) {
        LanguagePickerDialog(
            language = settings.language,
            onDismiss = { showLanguagePicker = false },
            onSelect = { lang ->
                showLanguagePicker = false
                settings.language = lang
                onPersist(settings.toData())
            },
        )
    }
}

/**
 * Inverse of appFontSizeFromScale, without clamping. For example, 18sp gives 1.5 and 12sp gives
 * 1.0.
 */
private fun appScaleFromFontSize(fontSize: Float): Float =
    fontSize / APP_FONT_MIN_SP

/**
 * Shows one button per entry of appLanguagePickerOrder. The current language's button is disabled,
 * so onSelect only fires with a different language. Close calls onDismiss and leaves the language
 * as it was.
 */
@Composable
private fun LanguagePickerDialog(
    language: AppLanguage,
    onDismiss: () -> Unit,
    onSelect: (AppLanguage) -> Unit,
) {
    AppDialogContainer(onDismiss = onDismiss) {
        AppDialogTitle(Strings.selectLanguage)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            appLanguagePickerOrder.forEach { lang ->
                FilledTonalButton(
                    onClick = { onSelect(lang) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = language != lang,
                ) {
                    Text(Strings.languageNativeLabel(lang), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        AppDialogActions {
            OutlinedButton(onClick = onDismiss, content = closeButtonText)
        }
    }
}

/**
 * Holds no visibility state of its own. Yes runs onConfirm and then onDismiss, so the dialog is
 * also dismissed after confirming. No only dismisses.
 */
@Composable
fun LogoutConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AppDialogContainer(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.Logout,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            AppDialogMessage(Strings.askExit, textAlign = TextAlign.Center)
        }
        AppDialogActions {
            OutlinedButton(onClick = onDismiss, content = noButtonText)
            FilledTonalButton(onClick = { onConfirm(); onDismiss() }, content = yesButtonText)
        }
    }
}
