/*
 * Supplies fixed composable lambdas that each render one text label from Strings for the auth
 * screen. Each property holds a single lambda instance that every caller shares, and none of them
 * take parameters or keep state.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import asil.music.strings.Strings

// Shared, stateless composable content (labels and button texts) used by the auth screen.
internal object ComposableSingletonsAuthScreenKt {
    val `lambda-1`: @Composable() () -> Unit = {
        Text(Strings.mobile)
    }

    /**
     * The Text fills the full width, so the centered alignment actually spreads the text across
     * the row.
     */
    val `lambda-2`: @Composable() () -> Unit = {
        Text(
            Strings.mobileHint,
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The RowScope receiver lets this lambda go into slots whose content runs inside a Row, such
     * as Material3 button content.
     */
    val `lambda-3`: @Composable() RowScope.() -> Unit = {
        Text(Strings.continueLabel)
    }

    val `lambda-4`: @Composable() () -> Unit = {
        Text(Strings.verificationCode)
    }

    val `lambda-5`: @Composable() RowScope.() -> Unit = {
        Text(Strings.verifyLabel)
    }

    val `lambda-6`: @Composable() RowScope.() -> Unit = {
        Text(Strings.back)
    }

    val `lambda-7`: @Composable() RowScope.() -> Unit = {
        Text(Strings.resendCode)
    }

    val `lambda-8`: @Composable() RowScope.() -> Unit = {
        Text(Strings.profileSupport)
    }

    /**
     * Like the other RowScope labels, this only reads Strings when it is composed.
     */
    val `lambda-9`: @Composable() RowScope.() -> Unit = {
        Text(Strings.close)
    }
}
