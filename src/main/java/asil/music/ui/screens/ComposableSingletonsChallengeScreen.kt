/*
 * Holds fixed pieces of composable content as object properties: button labels taken from Strings,
 * back-arrow icons, and one list spacer. Each value is created once, so callers can pass the same
 * lambda instance on every call.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import asil.music.strings.Strings

// Shared stateless composable lambdas used by the challenge screen.
internal object ComposableSingletonsChallengeScreen {
    /**
     * The RowScope receiver matches the content slot that Material3 buttons provide, so each label
     * is laid out in a row.
     */
    internal val subscriptionDialogCloseText: @Composable RowScope.() -> Unit = {
        Text(Strings.close)
    }

    internal val buySubscriptionText: @Composable RowScope.() -> Unit = {
        Text(Strings.buySubscription)
    }

    /**
     * A null contentDescription makes accessibility services skip the icon, so the control around
     * it must carry its own label.
     */
    internal val quizBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * The LazyItemScope receiver means this runs as a lazy-list item, adding 32 dp of blank
     * vertical space.
     */
    internal val quizBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(32.dp)
        )
    }

    internal val seeResultText: @Composable RowScope.() -> Unit = {
        Text(Strings.seeResult)
    }

    internal val nextText: @Composable RowScope.() -> Unit = {
        Text(Strings.next)
    }

    internal val previousText: @Composable RowScope.() -> Unit = {
        Text(Strings.previous)
    }

    /**
     * This has the same content as quizBackIcon but is a separate instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * This shows the same text as subscriptionDialogCloseText but is a distinct property.
     */
    internal val wordsCloseText: @Composable RowScope.() -> Unit = {
        Text(Strings.close)
    }

    internal val playAgainText: @Composable RowScope.() -> Unit = {
        Text(Strings.wordsPlayAgain)
    }

    internal val backText: @Composable RowScope.() -> Unit = {
        Text(Strings.back)
    }

    internal val wordsBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }
}
