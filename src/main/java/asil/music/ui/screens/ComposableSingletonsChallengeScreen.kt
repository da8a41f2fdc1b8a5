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
    internal val `lambda$337921954`: @Composable RowScope.() -> Unit = {
        Text(Strings.close)
    }

    internal val `lambda$-1155035710`: @Composable RowScope.() -> Unit = {
        Text(Strings.buySubscription)
    }

    /**
     * A null contentDescription makes accessibility services skip the icon, so the control around
     * it must carry its own label.
     */
    internal val `lambda$-201281271`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * The LazyItemScope receiver means this runs as a lazy-list item, adding 32 dp of blank
     * vertical space.
     */
    internal val `lambda$-955491618`: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(32.dp)
        )
    }

    internal val `lambda$1857256380`: @Composable RowScope.() -> Unit = {
        Text(Strings.seeResult)
    }

    internal val `lambda$-1632575503`: @Composable RowScope.() -> Unit = {
        Text(Strings.next)
    }

    internal val `lambda$-1076513894`: @Composable RowScope.() -> Unit = {
        Text(Strings.previous)
    }

    /**
     * This has the same content as the icon at 28 but is a separate instance.
     */
    internal val `lambda$-1978871442`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    /**
     * This shows the same text as the lambda at 20 but is a distinct property.
     */
    internal val `lambda$475073054`: @Composable RowScope.() -> Unit = {
        Text(Strings.close)
    }

    internal val `lambda$1351710953`: @Composable RowScope.() -> Unit = {
        Text(Strings.wordsPlayAgain)
    }

    internal val `lambda$518353673`: @Composable RowScope.() -> Unit = {
        Text(Strings.back)
    }

    internal val `lambda$1143598532`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }
}
