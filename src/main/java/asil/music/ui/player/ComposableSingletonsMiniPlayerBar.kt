/*
 * Holds one reusable composable lambda that draws a close icon, labelled with the shared close
 * content description for screen readers.
 */
package asil.music.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import asil.music.strings.Strings

object ComposableSingletonsMiniPlayerBar {
  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close,
    		Strings.closeContentDescription)
  }
}
