/*
 * Holds the fixed composable lambdas that the player sheet reuses: close labels, collapse and info
 * icons, a ringed more icon, transport and seek icons, and a loading spinner. Each value is
 * created once when the object initializes, so every reference shares one instance. None of them
 * takes parameters or holds state, so what they draw depends only on Strings and the current
 * MaterialTheme.
 */
package asil.music.ui.player

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward5
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import asil.music.strings.Strings

object ComposableSingletonsPlayerSheet {
  /**
   * The RowScope receiver means this label can only be invoked from a row-scoped content slot;
   * repeatedCloseLabel draws the same text.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(Strings.close)
  }

  internal val collapseIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ExpandMore,
    		Strings.closeContentDescription)
  }

  internal val infoIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.Info,
    		Strings.playerControlsContentDescription)
  }

  /**
   * Modifiers apply in order: the 20dp size is fixed first, then the circular onSurface border is
   * drawn at that size, and the 2dp padding insets the glyph to 16dp inside the ring.
   */
  internal val ringedMoreIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Outlined.MoreHoriz,
    		Strings.playerControlsContentDescription, modifier =
    		Modifier.size(20.dp).border(1.5.dp,
    		MaterialTheme.colorScheme.onSurface,
    		CircleShape).padding(2.dp))
  }

  internal val repeatedCloseLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(Strings.close)
  }

  internal val skipPreviousIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.SkipPrevious, Strings.previousContentDescription)
  }

  internal val seekBackwardIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Replay5, Strings.seekBackwardContentDescription)
  }

  internal val loadingSpinner: @Composable () -> Unit = @Composable {
    // No progress value is passed, so this spinner is indeterminate; it is 28dp across with a 2dp
    // stroke.
    CircularProgressIndicator(modifier = Modifier.size(28.dp),
    		strokeWidth = 2.dp)
  }

  internal val seekForwardIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Forward5, Strings.seekForwardContentDescription)
  }

  internal val skipNextIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.SkipNext, Strings.nextContentDescription)
  }
}
