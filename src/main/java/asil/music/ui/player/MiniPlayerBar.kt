/*
 * Draws a compact bar for the current song, with a close button, the title, a "view details" label
 * and a play/pause toggle, and draws nothing when no song is loaded. The bar keeps no state of its
 * own: it reads PlayerState on each composition, so the caller changes what is shown by passing a
 * new state. Taps go to the caller's callbacks and never touch the player directly.
 */
package asil.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import asil.music.player.PlayerState
import asil.music.strings.Strings
import kotlin.ranges.coerceAtLeast

@Composable
fun MiniPlayerBar(
    modifier: Modifier = Modifier,
    playerState: PlayerState,
    onPlayPause: () -> Unit,
    onClick: () -> Unit,
    onClose: () -> Unit
) {
    // With no current song the function returns before emitting any UI, so callers need no
    // separate visibility check.
    val currentSong = playerState.currentSong ?: return
    val baseTextStyle = MaterialTheme.typography.bodyMedium
    // For example, a 14sp font on a 20sp line height becomes 12sp on 18sp, while a 9sp font would
    // be raised to the 8sp floor.
    val smallerTextStyle = baseTextStyle.copy(
        // Make the small text noticeably smaller than the main song title,
        // keeping at least 8sp for the font and 12sp for the line height.
        fontSize = (baseTextStyle.fontSize.value - 2f).coerceAtLeast(8f).sp,
        lineHeight = (baseTextStyle.lineHeight.value - 2f).coerceAtLeast(12f).sp,
    )

    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        // Clickable comes before padding, so the padded edge also responds to taps, and the
        // buttons inside handle their own taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Text(text = "✕")
            }

            // Weight 1f gives the title all leftover width, pushing the label and toggle to the
            // right edge.
            Text(
                text = currentSong.title,
                modifier = Modifier.weight(1f),
                style = baseTextStyle,
                maxLines = 1
            )

            Text(
                text = Strings.miniPlayerViewDetails,
                color = MaterialTheme.colorScheme.primary,
                style = smallerTextStyle,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Both the icon and its description follow isPlaying, so they show the action a tap
            // performs: Pause while playing, Play otherwise.
            IconButton(onClick = onPlayPause) {
                Icon(
                    imageVector = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playerState.isPlaying) Strings.pauseContentDescription else Strings.playContentDescription
                )
            }
        }
    }
}
