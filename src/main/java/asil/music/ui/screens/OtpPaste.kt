package asil.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Pasted text is cut to four characters before filtering, so non-digits among them shorten the
 * result.
 */
internal fun pasteOtpDigits(
    otpField: MutableState<TextFieldValue>,
    raw: String,
) {
    // Keep only the digits among the first four characters and put the cursor at the end
    val digits = raw.take(4).filter { it.isDigit() }
    // Replaces the whole field value, discarding any earlier input and selection.
    otpField.value = TextFieldValue(
        text = digits,
        selection = TextRange(digits.length),
    )
}
