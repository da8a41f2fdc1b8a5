/*
 * Turns a tap into a seek by mapping the tap's x position over the component width to a share of
 * the track.
 */
package asil.music.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import asil.music.player.PlayerController

/**
 * Seeks to the tapped horizontal position.
 */
internal class PlayerSheetTapSeekHandler(
    private val durationMs: Long,
    private val controller: PlayerController?,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                if (durationMs > 0L) {
                    // For example, a tap at x=150 on a 300 px area with durationMs 200000 gives
                    // 0.5 and seeks to 100000 ms.
                    val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                    controller?.seekTo((fraction * durationMs).toLong())
                }
            },
        )
    }
}
