/*
 * Runs phone-number sign-in with a one-time code in two steps, Mobile and Otp, held in local
 * Compose state. The mobile field starts from the controller's stored number, normalized by
 * mobileForInput. Every edit to either field passes through filterDigitsField, so both fields hold
 * only ASCII digits up to a fixed length. Once the controller reports a non-blank verificationId,
 * the screen moves to Otp. There, three effects keyed on step run SMS auto-fill, a 90-second
 * resend countdown and an auto-submit at four digits. Going back to Mobile cancels all three, and
 * controller errors appear in a dialog that clears them on dismiss.
 */
package asil.music.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import asil.music.core.auth.OtpAutoFill
import asil.music.core.vm.AppController
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogTitle
import asil.music.ui.components.AppMessageDialog
import asil.music.ui.profile.SupportSocialLinks

import velmera.composeapp.generated.resources.Res
import velmera.composeapp.generated.resources.ic_social_bale
import velmera.composeapp.generated.resources.ic_social_instagram
import velmera.composeapp.generated.resources.ic_social_rubika
import velmera.composeapp.generated.resources.ic_social_telegram

import com.taltetec.openUrl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Keeps only the digits of the proposed value, up to maxLen, and moves the selection so it stays
 * after the same digit it followed before the other characters were removed. An empty result puts
 * the cursor at 0.
 */
private fun filterDigitsField(maxLen: Int, proposed: TextFieldValue): TextFieldValue {
    // Persian and Arabic-Indic digits become ASCII ones, one for one.
    val filtered = proposed.text.filter { it.isDigit() }.map { it.digitToInt().digitToChar() }.joinToString("").take(maxLen)
    if (filtered.isEmpty()) return TextFieldValue(text = "", selection = TextRange(0))
    // Maps a raw index to a filtered one by counting the digits before it, capped at the filtered
    // length because take(maxLen) may have cut the tail. Example: in raw "09-12" with the cursor
    // at 5, four digits precede it, so the cursor goes to 4 in "0912"; with maxLen 3 it is capped
    // at 3.
    fun offsetInFiltered(v: TextFieldValue, i: Int): Int {
        if (i <= 0) return 0
        return v.text.take(i).filter { it.isDigit() }.length.coerceAtMost(filtered.length)
    }
    // The digit count never falls as the index grows, so mapping min and max keeps start at or
    // below end.
    var start = offsetInFiltered(proposed, proposed.selection.min).coerceIn(0, filtered.length)
    var end = offsetInFiltered(proposed, proposed.selection.max).coerceIn(0, filtered.length)
    if (start > end) start = end.also { end = start }
    return TextFieldValue(
        text = filtered,
        selection = TextRange(start, end),
    )
}

/** هم ارقام فارسی/عربی و هم لاتین را به 0–9 تبدیل می‌کند (برای فیلدهای ورود). */
private fun mobileForInput(raw: String): String {
    // Unlike filterDigitsField, which accepts any Unicode digit, this maps only ASCII, Extended
    // Arabic-Indic (U+06F0–U+06F9) and Arabic-Indic (U+0660–U+0669) digits, by their offset from
    // the block start. It drops every other character, including '+', spaces and dashes.
    fun String.toAsciiDigits(): String =
        buildString {
            for (ch in this@toAsciiDigits) {
                val mapped = when (val c = ch.code) {
                    in 0x30..0x39 -> ch
                    in 0x06F0..0x06F9 -> (c - 0x06F0 + 0x30).toChar()
                    in 0x0660..0x0669 -> (c - 0x0660 + 0x30).toChar()
                    else -> null
                }
                mapped?.let { append(it) }
            }
        }

    // The prefix rules are tried in order, so 0098 is checked before 98, and each matching rule
    // returns 11 digits starting with 0. Example: "+98 912 345 6789" becomes "989123456789" (12
    // digits) and then "09123456789". A 10-digit "9123456789" gets a leading 0, and anything else,
    // such as a partial number, is cut to 11 digits.
    val asciiDigits = raw.toAsciiDigits()

    // 0098XXXXXXXXXX / 98XXXXXXXXXX -> 0XXXXXXXXXX
    if (asciiDigits.startsWith("0098") && asciiDigits.length >= 14) {
        return "0" + asciiDigits.drop(4).take(10)
    }
    if (asciiDigits.startsWith("98") && asciiDigits.length >= 12) {
        return "0" + asciiDigits.drop(2).take(10)
    }
    // 09XXXXXXXXX -> keep
    if (asciiDigits.startsWith("09") && asciiDigits.length >= 11) {
        return asciiDigits.take(11)
    }
    // 9XXXXXXXXX -> 09XXXXXXXXX
    if (asciiDigits.length == 10 && asciiDigits.startsWith("9")) {
        return "0$asciiDigits"
    }
    return asciiDigits.take(11)
}

@Composable
fun AuthScreen(controller: AppController) {
    // remember has no key, so the stored mobile is read and normalized only on first composition,
    // and later changes to controller.auth.mobile do not refill the field. The cursor starts at
    // the end.
    var mobile by remember {
        val initialMobile = mobileForInput(controller.auth.mobile)
        mutableStateOf(TextFieldValue(initialMobile, selection = TextRange(initialMobile.length)))
    }
    var otp by remember { mutableStateOf(TextFieldValue(text = "", selection = TextRange(0))) }
    var step by remember { mutableStateOf(AuthStep.Mobile) }
    var supportDialogOpen by remember { mutableStateOf(false) }
    val resendWindowSec = 90
    var resendRemain by remember { mutableIntStateOf(resendWindowSec) }
    // resendTick is only an effect key; bumping it restarts the countdown.
    var resendTick by remember { mutableIntStateOf(0) }

    // This reruns only when the id changes. A non-blank id moves the screen to Otp, but a blank
    // one never moves it back; only the Back button does that.
    LaunchedEffect(controller.auth.verificationId) {
        if (controller.auth.verificationId.isNotBlank()) step = AuthStep.Otp
    }

    // On Otp, each code from OtpAutoFill replaces the field, cut to 4 digits with the cursor at
    // the end. The effect is keyed on step, so leaving Otp cancels the collection.
    LaunchedEffect(step) {
        if (step == AuthStep.Otp) {
            OtpAutoFill.codes().collectLatest { raw ->
                otp = filterDigitsField(4, TextFieldValue(text = raw, selection = TextRange(raw.length)))
            }
        }
    }

    // Restarts from 90 on entering Otp and on each resend, then drops by one each second until 0,
    // when the Resend button replaces the countdown text. Off Otp it returns at once, and
    // resendRemain keeps its last value until the next start.
    LaunchedEffect(step, resendTick) {
        if (step != AuthStep.Otp) return@LaunchedEffect
        resendRemain = resendWindowSec
        while (resendRemain > 0) {
            delay(1_000)
            resendRemain -= 1
        }
    }

    // وقتی ۴ رقم کامل شد، کد خودکار ارسال می‌شود.
    LaunchedEffect(step) {
        if (step != AuthStep.Otp) return@LaunchedEffect
        var lastSubmitted: String? = null
        // Only otp.text is watched, so a change in loading or verificationId alone never triggers
        // a send. lastSubmitted lives only for one run of this effect. Editing "1234" to "123" and
        // back emits "1234" again but does not resend it, while going back to Mobile and then to
        // Otp starts fresh.
        snapshotFlow { otp.text }
            .distinctUntilChanged()
            .collect { code ->
                if (code.length == 4 && code != lastSubmitted && controller.auth.verificationId.isNotBlank() && !controller.loading) {
                    lastSubmitted = code
                    controller.clearError()
                    controller.verifyOtp(code) { controller.clearError() }
                }
            }
    }

    val mobileText = mobile.text
    val otpText = otp.text
    // Formats the remaining seconds as mm:ss, e.g. 90 gives "01:30" and 5 gives "00:05".
    val resendMmSs = run {
        val minutes = resendRemain / 60
        val seconds = resendRemain % 60
        "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }
    // Matches the form mobileForInput produces. Typed text is only stripped to digits and capped
    // at 11, so a number typed with a 98 prefix stays invalid until it is entered as 09 plus nine
    // digits.
    val isMobileValid = mobileText.length == 11 && mobileText.startsWith("09")
    val loading = controller.loading
    // Centered and forced left-to-right so digits keep their order inside a right-to-left layout.
    val fieldTextStyle = MaterialTheme.typography.bodyLarge.copy(
        textAlign = TextAlign.Center,
        textDirection = TextDirection.Ltr,
    )

    val error = controller.error
    // Shown on either step whenever the controller holds a non-blank error. Dismissing clears the
    // error, which removes the dialog on the next recomposition.
    if (!error.isNullOrBlank()) {
        AppMessageDialog(
            title = Strings.errorGeneric,
            message = error,
            confirm = Strings.close,
            onDismiss = { controller.clearError() },
        )
    }
    if (supportDialogOpen) {
        AuthSupportDialog(
            onDismiss = { supportDialogOpen = false },
        )
    }

    // imePadding shrinks the box above the on-screen keyboard, so the centered form and the bottom
    // support button move up while typing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (step == AuthStep.Mobile) Strings.authLoginOtpTitle else Strings.authVerifyOtpTitle,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
        )

        if (step == AuthStep.Mobile) {
            OutlinedTextField(
                value = mobile,
                onValueChange = { mobile = filterDigitsField(11, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                textStyle = fieldTextStyle,
                label = { Text(Strings.mobile) },
                placeholder = { Text(Strings.mobileHint) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            // Sends the number as shown in the field. The switch to Otp happens later, through the
            // verificationId effect, not here.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = isMobileValid && !loading,
                onClick = {
                    controller.clearError()
                    controller.onMobileVerified(mobileText)
                },
            ) {
                Text(Strings.continueLabel)
            }
        } else {
            // A fixed color, not taken from the theme, shared by the warning icon and its text.
            val warningColor = Color(0xFFF57C00)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = warningColor,
                )
                Text(
                    text = Strings.otpSupportWarning,
                    modifier = Modifier.weight(1f),
                    color = warningColor,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            OutlinedTextField(
                value = otp,
                onValueChange = { next -> otp = filterDigitsField(4, next) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                textStyle = fieldTextStyle,
                label = { Text(Strings.verificationCode) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Manual path for the same verification. Unlike auto-submit, it passes an empty
            // callback and ignores lastSubmitted, so it can send a code already tried.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = otpText.length == 4 && !loading,
                onClick = {
                    controller.clearError()
                    controller.verifyOtp(otpText) { }
                },
            ) {
                Text(Strings.verifyLabel)
            }
            // Clearing the code and changing step cancels the auto-fill, countdown and auto-submit
            // effects. verificationId is left as it is, so the mobile form stays until the id
            // changes to a new non-blank value.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                onClick = {
                    otp = TextFieldValue("", selection = TextRange(0))
                    step = AuthStep.Mobile
                },
            ) {
                Text(Strings.back)
            }
            if (resendRemain > 0) {
                Text(
                    text = Strings.resendCodeIn(resendMmSs),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    onClick = {
                        controller.clearError()
                        val m = controller.auth.mobile.takeIf { it.isNotBlank() } ?: mobileText
                        controller.onMobileVerified(m)
                        resendTick++
                    },
                ) {
                    Text(Strings.resendCode)
                }
            }
        }

    }
    // Pinned to the bottom of the Box, outside the centered column, so it shows on both steps. It
    // has no enabled flag, so it stays usable while loading.
    OutlinedButton(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        onClick = { supportDialogOpen = true },
    ) {
        Text(Strings.profileSupport)
    }
    }
}

/**
 * Support dialog with four social links in two rows of two. Each link passes its URL from
 * SupportSocialLinks to openUrl and then closes the dialog, while the Close button closes it
 * without opening anything.
 */
@Composable
private fun AuthSupportDialog(
    onDismiss: () -> Unit,
) {
    AppDialogContainer(onDismiss = onDismiss) {
        AppDialogTitle(text = Strings.connectSupport)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AuthSocialIcon(
                    resource = Res.drawable.ic_social_instagram,
                    label = Strings.socialInstagram,
                    onClick = {
                        openUrl(SupportSocialLinks.instagramWeb())
                        onDismiss()
                    },
                )
                AuthSocialIcon(
                    resource = Res.drawable.ic_social_telegram,
                    label = Strings.socialTelegram,
                    onClick = {
                        openUrl(SupportSocialLinks.telegramWeb())
                        onDismiss()
                    },
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AuthSocialIcon(
                    resource = Res.drawable.ic_social_bale,
                    label = Strings.socialBale,
                    onClick = {
                        openUrl(SupportSocialLinks.baleWeb())
                        onDismiss()
                    },
                )
                AuthSocialIcon(
                    resource = Res.drawable.ic_social_rubika,
                    label = Strings.socialRubika,
                    onClick = {
                        openUrl(SupportSocialLinks.rubikaWeb())
                        onDismiss()
                    },
                )
            }
        }
        OutlinedButton(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            onClick = onDismiss,
        ) {
            Text(Strings.close)
        }
    }
}

/**
 * One tappable tile: a 52 dp card holding a centered 28 dp image, with the label underneath. The
 * outer 8 dp padding comes before clip and clickable, so the gap between tiles does not respond to
 * taps and the ripple follows the medium shape. The label doubles as the image's content
 * description.
 */
@Composable
private fun AuthSocialIcon(
    resource: DrawableResource,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
            modifier = Modifier
                .size(52.dp)
                .clip(MaterialTheme.shapes.medium),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(resource),
                    contentDescription = label,
                    modifier = Modifier.size(28.dp),
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
