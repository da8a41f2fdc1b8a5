/*
 * Holds one fixed back-arrow icon lambda, created once as an object property so every use shares
 * it. Its null contentDescription marks the icon as decorative.
 */
package asil.music.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsListenScreen {
val backIcon: @Composable () -> Unit = {
    Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
}
}
