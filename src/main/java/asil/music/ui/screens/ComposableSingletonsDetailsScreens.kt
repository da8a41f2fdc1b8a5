/*
 * Holds fixed composable lambdas for detail screens: back-arrow icons, a centered loading column
 * and text labels taken from Strings. Each lambda is an object property, so it is built once and
 * every caller shares the same instance.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import asil.music.strings.Strings

object ComposableSingletonsDetailsScreens {
/**
 * The null contentDescription marks the arrow as decorative for accessibility services.
 */
val subscriptionsBackIcon: @Composable () -> Unit = {
    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
}

/**
 * Because this is a ColumnScope extension, it can only be called inside a column-style content
 * slot. It nests its own padded Column.
 */
val connectingToGatewayContent: @Composable ColumnScope.() -> Unit = {
    Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // With no progress value, the indicator spins indefinitely. The text sits 12dp
                    // below it, and TextAlign.Center keeps wrapped lines centered.
                    CircularProgressIndicator()
                    Text(
                        text = Strings.loadingPay,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }
}

/**
 * The RowScope receiver fits row-based slots, such as the content slot of a Material3 button.
 */
val closeText: @Composable RowScope.() -> Unit = {
    Text(text = Strings.close)
}

/**
 * fillMaxWidth makes TextAlign.Center center the text across the whole container.
 */
val activeSubscriptionText: @Composable () -> Unit = {
    Text(
            text = Strings.youHaveActive,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
}

/**
 * Draws the same decorative arrow as subscriptionsBackIcon, but as a separate instance.
 */
val supportBackIcon: @Composable () -> Unit = {
    Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
}

val backIcon: @Composable () -> Unit = {
    Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
}
}
