/*
 * Shows a full-screen translucent scrim with a spinner in the centre while loading is true. It
 * draws nothing otherwise. Place it above the content it should block.
 */
package asil.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun NetworkLoadingOverlay(loading: Boolean) {
    // When loading is false, the early return skips remember, so the interaction source is
    // dropped. A new one is created the next time loading is shown.
    if (!loading) return
    // This source is paired with indication = null, so taps on the scrim show no ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.58f))
            // Consumes taps so the content underneath can't be used while loading.
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses the theme's primary colour and sits centred over the 58%-alpha surface
        // scrim.
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}
