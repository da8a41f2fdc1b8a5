/*
 * Holds two fixed RowScope label lambdas for Strings.refresh and Strings.subscriptions. Each is
 * created once and shared, and both suit row-based slots such as button content.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import asil.music.strings.Strings

object ComposableSingletonsHomeScreen {
val refreshText: @Composable RowScope.() -> Unit = {
    Text(text = Strings.refresh)
}

val subscriptionsText: @Composable RowScope.() -> Unit = {
    Text(text = Strings.subscriptions)
}
}
