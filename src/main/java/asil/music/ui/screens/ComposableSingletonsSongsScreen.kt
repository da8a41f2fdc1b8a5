/*
 * Holds one shared composable lambda that draws the auto-mirrored back-arrow icon with no content
 * description, kept as a single stored value.
 */
package asil.music.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

public object ComposableSingletonsSongsScreen {
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}
