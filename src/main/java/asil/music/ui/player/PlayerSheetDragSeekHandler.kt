/*
 * Turns a horizontal drag into continuous seeking. The drag start and every move map x over the
 * width to a share of durationMs and call seekTo. isSeeking is true from drag start until the drag
 * ends or is cancelled, even when durationMs is zero, so code sharing that state can tell a user
 * seek is under way.
 */
package asil.music.ui.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import asil.music.player.PlayerController

/**
 * Handles drag events to seek to the dragged horizontal position.
 */
internal class PlayerSheetDragSeekHandler(
    private val durationMs: Long,
    private val controller: PlayerController?,
    private val isSeeking: MutableState<Boolean>,
) {
    suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset: Offset ->
                isSeeking.value = true
                if (durationMs > 0L) {
                    val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                    controller?.seekTo((fraction * durationMs).toLong())
                }
            },
            onDragEnd = { isSeeking.value = false },
            onDragCancel = { isSeeking.value = false },
            onDrag = { change, _ ->
                if (durationMs > 0L) {
                    // Positions past either edge are clamped, so dragging beyond the end seeks
                    // exactly to 0 or to durationMs.
                    val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                    controller?.seekTo((fraction * durationMs).toLong())
                }
                change.consume()
            },
        )
    }
}
