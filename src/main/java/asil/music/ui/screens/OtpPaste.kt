package asil.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Pasted text is filtered to its digits, then cut to four, so spacing, dashes or words around the
 * code are dropped.
 */
internal fun pasteOtpDigits(
    otpField: MutableState<TextFieldValue>,
    raw: String,
) {
    // Keep the first four digits, Persian and Arabic-Indic ones as ASCII, and put the cursor at the end
    val digits = raw.filter { it.isDigit() }.map { it.digitToInt().digitToChar() }.joinToString("").take(4)
    // Replaces the whole field value, discarding any earlier input and selection.
    otpField.value = TextFieldValue(
        text = digits,
        selection = TextRange(digits.length),
    )
}
