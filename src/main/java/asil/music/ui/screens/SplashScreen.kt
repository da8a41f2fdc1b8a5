/*
 * Draws the splash screen: a logo, the brand name, an animated three-bar loader and a version
 * label. It can also lay blocking dialogs over that background. The caller passes in flags and
 * callbacks. SplashScreen works out which prompt is visible using a fixed priority: language
 * picker, then date/time, then VPN/proxy, then connection error, then update. Each prompt is
 * logged when it appears, and each button action is logged before it reaches the caller's
 * callback. The only state held here is whether the support dialog is open. The connection-error
 * and update prompts open it, and it sits alongside whichever prompt is showing.
 */
package asil.music.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import asil.music.settings.AppLanguage
import asil.music.settings.appLanguagePickerOrder
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogMessage
import asil.music.ui.components.AppDialogTitle
import asil.music.ui.profile.SupportSocialLinks
import velmera.composeapp.generated.resources.Res
import velmera.composeapp.generated.resources.ic_social_bale
import velmera.composeapp.generated.resources.ic_social_instagram
import velmera.composeapp.generated.resources.ic_social_rubika
import velmera.composeapp.generated.resources.ic_social_telegram
import velmera.composeapp.generated.resources.logo_primary
import com.taltetec.AppLogger
import com.taltetec.openUrl
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Tag shared by every log call in this file, so dialog-visibility and action events from the
 * splash flow can be filtered together.
 */
private const val SPLASH_LOG_TAG = "SplashFlowUI"

/**
 * Stateless apart from the support-dialog flag. Retry progress, prompt flags and update data are
 * all owned by the caller, and the screen only reflects them.
 */
@Composable
fun SplashScreen(
    connectionErrorMessage: String?,
    connectionErrorTitle: String?,
    showConnectionError: Boolean,
    isRetrying: Boolean,
    onRetry: () -> Unit,
    updateLink: String?,
    updateMessage: String?,
    forceUpdateRequired: Boolean,
    showLanguageGate: Boolean,
    showDateTimeDialog: Boolean,
    showVpnProxyDialog: Boolean,
    canOpenVpnSettings: Boolean,
    onOpenDateTimeSettings: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onPickLanguage: (AppLanguage) -> Unit,
    onContinueWithoutUpdate: () -> Unit,
    appVersionName: String,
) {
    // Set to true by the support buttons in the connection-error and update prompts, and reset by
    // the support dialog's dismiss. A plain remember means the flag is not kept across recreation
    // of the composition.
    var showSupportDialog by remember { mutableStateOf(false) }
    // The date/time prompt yields only to the language gate. Because of that gate, none of the
    // prompts below can show while the picker is up.
    val showDateTimePrompt = !showLanguageGate && showDateTimeDialog
    // Each later prompt requires every earlier one to be false, so at most one of these prompts is
    // visible at a time. For example, if both the date/time and VPN flags are true and there is no
    // language gate, only date/time shows. VPN appears on the next recomposition once the caller
    // clears the date/time flag.
    val showVpnProxyPrompt = !showLanguageGate && !showDateTimePrompt && showVpnProxyDialog
    // Needs a non-blank message as well as the flag. If showConnectionError is true but the
    // message is null or only spaces, nothing shows here, and the update prompt is free to appear.
    val showConnectionPrompt = !showLanguageGate &&
        !showDateTimePrompt &&
        !showVpnProxyPrompt &&
        showConnectionError &&
        !connectionErrorMessage.isNullOrBlank()
    // The update prompt has no flag of its own. A non-blank updateMessage is enough, as long as no
    // higher-priority prompt is active.
    val showUpdatePrompt = !showLanguageGate &&
        !showDateTimePrompt &&
        !showVpnProxyPrompt &&
        !showConnectionPrompt &&
        !updateMessage.isNullOrBlank()

    // Keyed on the flag, so the effect restarts only when the flag changes. The log fires once
    // each time the picker becomes visible, not on every recomposition.
    LaunchedEffect(showLanguageGate) {
        if (showLanguageGate) {
            AppLogger.i(SPLASH_LOG_TAG, "dialog_visible | type=language_picker")
        }
    }
    // Logs on each false-to-true change of the derived flag. That includes the date/time prompt
    // coming back once the language gate closes.
    LaunchedEffect(showDateTimePrompt) {
        if (showDateTimePrompt) {
            AppLogger.i(SPLASH_LOG_TAG, "dialog_visible | type=date_time_auto")
        }
    }
    LaunchedEffect(showVpnProxyPrompt) {
        if (showVpnProxyPrompt) {
            AppLogger.i(SPLASH_LOG_TAG, "dialog_visible | type=vpn_proxy")
        }
    }
    // The title is also a key, so a new error title while the prompt stays open logs a fresh
    // visibility event.
    LaunchedEffect(showConnectionPrompt, connectionErrorTitle) {
        if (showConnectionPrompt) {
            AppLogger.i(
                SPLASH_LOG_TAG,
                "dialog_visible | type=connection_error | title=${connectionErrorTitle ?: ""}",
            )
        }
    }
    // Keyed on forceUpdateRequired too, so a switch between optional and forced while the dialog
    // is open is logged again.
    LaunchedEffect(showUpdatePrompt, forceUpdateRequired) {
        if (showUpdatePrompt) {
            AppLogger.i(
                SPLASH_LOG_TAG,
                "dialog_visible | type=version_update | force=$forceUpdateRequired",
            )
        }
    }

    // The background layout is composed every time, whatever the flags are. The dialogs below are
    // drawn over it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The centred column holds the logo, the brand and the loader. The horizontal padding
            // keeps text off the screen edges on narrow devices.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.logo_primary),
                    contentDescription = null,
                    modifier = Modifier.size(200.dp),
                )
                Text(
                    text = Strings.appBrand,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 28.sp),
                    modifier = Modifier.padding(top = 12.dp),
                )
                SplashMusicLoader()
            }

            // A sibling of the column inside the Box, so it is pinned to the bottom centre
            // regardless of how the column is centred.
            Text(
                text = Strings.appVersionLabel(appVersionName),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
            )
        }
    }

    // Composed before the prompt dialogs, and it can be open at the same time as the prompt that
    // opened it.
    if (showSupportDialog) {
        SplashSupportDialog(onDismiss = { showSupportDialog = false })
    }

    // The settings and retry actions only log, then forward to the caller. Closing this prompt
    // depends on the caller clearing showDateTimeDialog.
    if (showDateTimePrompt) {
        SplashDateTimeAutoDialog(
            isRetrying = isRetrying,
            onOpenSettings = {
                AppLogger.i(SPLASH_LOG_TAG, "action | date_time_open_settings")
                onOpenDateTimeSettings()
            },
            onRetry = {
                AppLogger.i(SPLASH_LOG_TAG, "action | date_time_retry")
                onRetry()
            },
        )
    }

    // The open-settings button is passed through as a flag, so the caller decides whether the
    // platform can open VPN settings.
    if (showVpnProxyPrompt) {
        SplashVpnProxyDialog(
            showOpenSettings = canOpenVpnSettings,
            isRetrying = isRetrying,
            onOpenSettings = {
                AppLogger.i(SPLASH_LOG_TAG, "action | vpn_proxy_open_settings")
                onOpenVpnSettings()
            },
            onRetry = {
                AppLogger.i(SPLASH_LOG_TAG, "action | vpn_proxy_retry")
                onRetry()
            },
        )
    }

    // showConnectionPrompt already guarantees a non-blank message, so the empty-string fallback
    // only satisfies the nullable type. A null title falls back to the generic error text.
    if (showConnectionPrompt) {
        SplashConnectionErrorDialog(
            title = connectionErrorTitle ?: Strings.errorGeneric,
            message = connectionErrorMessage ?: "",
            isRetrying = isRetrying,
            onRetry = {
                AppLogger.i(SPLASH_LOG_TAG, "action | connection_retry")
                onRetry()
            },
            onOpenSupport = {
                AppLogger.i(SPLASH_LOG_TAG, "action | connection_open_support")
                showSupportDialog = true
            },
        )
    }

    // updateMessage is known to be non-blank here for the same reason. The later action is
    // forwarded without a log line at this level, because the dialog itself logs it.
    if (showUpdatePrompt) {
        SplashUpdateDialog(
            message = updateMessage ?: "",
            link = updateLink,
            forceUpdateRequired = forceUpdateRequired,
            onContinueWithoutUpdate = onContinueWithoutUpdate,
            onOpenSupport = {
                AppLogger.i(SPLASH_LOG_TAG, "action | update_open_support")
                showSupportDialog = true
            },
        )
    }

    // Composed last, and it is the only prompt that does not exclude the others by its own
    // condition. The other prompts are instead suppressed by their checks on showLanguageGate.
    if (showLanguageGate) {
        SplashLanguagePickerDialog(onPickLanguage = onPickLanguage)
    }
}

/**
 * The empty onDismiss leaves dismiss requests with no effect. The picker stays until the caller
 * clears showLanguageGate, normally in response to onPickLanguage.
 */
@Composable
private fun SplashLanguagePickerDialog(
    onPickLanguage: (AppLanguage) -> Unit,
) {
    AppDialogContainer(onDismiss = { }) {
        AppDialogTitle(text = Strings.selectLanguage)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One full-width button per entry, in the order of appLanguagePickerOrder. Each button
            // is labelled with the language's own native name and logs the enum name before
            // forwarding it.
            appLanguagePickerOrder.forEach { language ->
                FilledTonalButton(
                    onClick = {
                        AppLogger.i(SPLASH_LOG_TAG, "action | language_pick=${language.name}")
                        onPickLanguage(language)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = Strings.languageNativeLabel(language),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Cannot be dismissed. The user either opens settings, when that is allowed, or retries.
 */
@Composable
private fun SplashVpnProxyDialog(
    showOpenSettings: Boolean,
    isRetrying: Boolean,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    AppDialogContainer(onDismiss = { }) {
        AppDialogTitle(text = Strings.splashVpnProxyTitle)
        AppDialogMessage(text = Strings.splashVpnProxyMessage)
        AppDialogActions {
            if (showOpenSettings) {
                OutlinedButton(onClick = onOpenSettings) {
                    Text(text = Strings.splashOpenVpnSettingsAction)
                }
            }
            // Disabled while a retry is running, and the label is replaced by a 16dp spinner. This
            // stops repeated taps from starting overlapping retries.
            FilledTonalButton(onClick = onRetry, enabled = !isRetrying) {
                if (isRetrying) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = Strings.splashRetryAction)
                }
            }
        }
    }
}

/**
 * Same pattern as the VPN dialog, except the settings button is always shown.
 */
@Composable
private fun SplashDateTimeAutoDialog(
    isRetrying: Boolean,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    AppDialogContainer(onDismiss = { }) {
        AppDialogTitle(text = Strings.splashDateTimeAutoTitle)
        AppDialogMessage(text = Strings.splashDateTimeAutoMessage)
        AppDialogActions {
            OutlinedButton(onClick = onOpenSettings) {
                Text(text = Strings.splashOpenDateTimeSettingsAction)
            }
            FilledTonalButton(onClick = onRetry, enabled = !isRetrying) {
                if (isRetrying) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = Strings.splashRetryAction)
                }
            }
        }
    }
}

/**
 * Receives an already-resolved title and message, so it does no null handling itself. The support
 * button keeps this dialog open underneath the support dialog.
 */
@Composable
private fun SplashConnectionErrorDialog(
    title: String,
    message: String,
    isRetrying: Boolean,
    onRetry: () -> Unit,
    onOpenSupport: () -> Unit,
) {
    AppDialogContainer(onDismiss = { }) {
        AppDialogTitle(text = title)
        AppDialogMessage(text = message)
        AppDialogActions {
            OutlinedButton(onClick = onOpenSupport) {
                Text(text = Strings.connectSupport)
            }
            FilledTonalButton(onClick = onRetry, enabled = !isRetrying) {
                if (isRetrying) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = Strings.splashRetryAction)
                }
            }
        }
    }
}

/**
 * Three bars share one infinite transition but have durations of 650, 700 and 760 ms, so their
 * phases drift apart and the wave never settles into a fixed pattern. The second bar starts high
 * and falls, so it moves opposite to the others. On the 24dp bar, the first bar's range of 0.55 to
 * 1.15 gives drawn heights of about 13.2dp to 27.6dp.
 */
@Composable
private fun SplashMusicLoader() {
    val transition = rememberInfiniteTransition(label = "splash_music")
    val bar1 by transition.animateFloat(
        initialValue = 0.55f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(animation = tween(650), repeatMode = RepeatMode.Reverse),
        label = "wave_a",
    )
    val bar2 by transition.animateFloat(
        initialValue = 1.10f,
        targetValue = 0.50f,
        animationSpec = infiniteRepeatable(animation = tween(700), repeatMode = RepeatMode.Reverse),
        label = "wave_b",
    )
    val bar3 by transition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.20f,
        animationSpec = infiniteRepeatable(animation = tween(760), repeatMode = RepeatMode.Reverse),
        label = "wave_c",
    )

    // Vertical centring keeps the bars lined up on a shared middle line as they scale.
    Row(
        modifier = Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WaveBar(scale = bar1)
        WaveBar(scale = bar2)
        WaveBar(scale = bar3)
    }
}

/**
 * Scaling happens in graphicsLayer, which by default changes only the drawing around the bar's
 * centre and leaves the measured 6 by 24dp size alone. As a result, the animation never changes
 * the layout. A scale above 1 draws past the bar's bounds.
 */
@Composable
private fun WaveBar(scale: Float) {
    Box(
        modifier = Modifier
            .width(6.dp)
            .height(24.dp)
            .graphicsLayer {
                scaleY = scale
            }
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.primary),
    )
}

/**
 * A dismiss request continues past the update only when the update is optional. When the update is
 * forced, a dismiss request is ignored and the dialog stays.
 */
@Composable
private fun SplashUpdateDialog(
    message: String,
    link: String?,
    forceUpdateRequired: Boolean,
    onContinueWithoutUpdate: () -> Unit,
    onOpenSupport: () -> Unit,
) {
    AppDialogContainer(
        onDismiss = {
            if (!forceUpdateRequired) {
                onContinueWithoutUpdate()
            }
        },
    ) {
        AppDialogTitle(text = Strings.updateTitle)
        AppDialogMessage(text = message)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // There are three outcomes. If a link is present, it is opened and the dialog stays
            // up. If there is no link and the update is optional, the flow continues without
            // updating and logs a warning. If there is no link and the update is forced, the tap
            // does nothing.
            Button(
                onClick = {
                    if (!link.isNullOrBlank()) {
                        AppLogger.i(SPLASH_LOG_TAG, "action | update_open_link")
                        openUrl(link)
                    } else if (!forceUpdateRequired) {
                        AppLogger.w(SPLASH_LOG_TAG, "action | update_link_missing_then_later")
                        onContinueWithoutUpdate()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = Strings.updateAction)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Support is always offered. The later button is added only when the update is
                // optional, so a forced update has no way forward except updating.
                OutlinedButton(onClick = onOpenSupport) {
                    Text(text = Strings.connectSupport)
                }
                if (!forceUpdateRequired) {
                    OutlinedButton(
                        onClick = {
                            AppLogger.i(SPLASH_LOG_TAG, "action | update_later")
                            onContinueWithoutUpdate()
                        },
                        modifier = Modifier.padding(start = 12.dp),
                    ) {
                        Text(text = Strings.later)
                    }
                }
            }
        }
    }
}

/**
 * The support dialog lists social links. Each icon opens its link and then closes the dialog, and
 * the close button and dismiss requests also close it through the same onDismiss.
 */
@Composable
private fun SplashSupportDialog(onDismiss: () -> Unit) {
    AppDialogContainer(onDismiss = onDismiss) {
        AppDialogTitle(text = Strings.connectSupport)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SplashSocialIcon(
                resource = Res.drawable.ic_social_instagram,
                label = Strings.socialInstagram,
                onClick = {
                    openUrl(SupportSocialLinks.instagramWeb())
                    onDismiss()
                },
            )
            SplashSocialIcon(
                resource = Res.drawable.ic_social_telegram,
                label = Strings.socialTelegram,
                onClick = {
                    openUrl(SupportSocialLinks.telegramWeb())
                    onDismiss()
                },
            )
            SplashSocialIcon(
                resource = Res.drawable.ic_social_bale,
                label = Strings.socialBale,
                onClick = {
                    openUrl(SupportSocialLinks.baleWeb())
                    onDismiss()
                },
            )
            SplashSocialIcon(
                resource = Res.drawable.ic_social_rubika,
                label = Strings.socialRubika,
                onClick = {
                    openUrl(SupportSocialLinks.rubikaWeb())
                    onDismiss()
                },
            )
        }
        // Closing without picking a channel hands control back to the prompt that opened this
        // dialog, which is still composed.
        AppDialogActions {
            OutlinedButton(onClick = onDismiss) {
                Text(text = Strings.close)
            }
        }
    }
}

/**
 * The label is used both as the visible caption and as the image's content description, so screen
 * readers read the same text that is shown.
 */
@Composable
private fun SplashSocialIcon(
    resource: DrawableResource,
    label: String,
    onClick: () -> Unit,
) {
    // Clipping before clickable limits the ripple to the small shape. Padding after clickable
    // keeps the 4dp margin inside the tappable area.
    Column(
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Image(
            painter = painterResource(resource),
            contentDescription = label,
            modifier = Modifier.size(30.dp),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
