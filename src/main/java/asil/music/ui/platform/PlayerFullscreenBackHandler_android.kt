/*
 * Android back presses call onCollapse for as long as this handler stays in the composition.
 */
package asil.music.ui.platform

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlayerFullscreenBackHandler(onCollapse: () -> Unit) {
    BackHandler(onBack = onCollapse)
}
