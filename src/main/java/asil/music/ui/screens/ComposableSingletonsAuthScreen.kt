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
internal object ComposableSingletonsAuthScreen {
    val mobileLabel: @Composable() () -> Unit = {
        Text(Strings.mobile)
    }

    /**
     * The Text fills the full width, so the centered alignment actually spreads the text across
     * the row.
     */
    val mobileHintText: @Composable() () -> Unit = {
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
    val continueText: @Composable() RowScope.() -> Unit = {
        Text(Strings.continueLabel)
    }

    val verificationCodeLabel: @Composable() () -> Unit = {
        Text(Strings.verificationCode)
    }

    val verifyText: @Composable() RowScope.() -> Unit = {
        Text(Strings.verifyLabel)
    }

    val backText: @Composable() RowScope.() -> Unit = {
        Text(Strings.back)
    }

    val resendCodeText: @Composable() RowScope.() -> Unit = {
        Text(Strings.resendCode)
    }

    val supportText: @Composable() RowScope.() -> Unit = {
        Text(Strings.profileSupport)
    }

    /**
     * Like the other RowScope labels, this only reads Strings when it is composed.
     */
    val closeText: @Composable() RowScope.() -> Unit = {
        Text(Strings.close)
    }
}
