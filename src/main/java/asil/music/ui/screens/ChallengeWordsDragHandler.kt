package asil.music.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import asil.music.platform.playResultDing
import asil.music.strings.Strings

// Drag-gesture handling for the word-node canvas: dragging across letter nodes
// collects their indices, and releasing checks the built guess against the word.
// Compose 1.7 has no PointerInputEventHandler, so the canvas runs invoke() from its pointerInput block.
internal class ChallengeWordsDragHandler(
    private val selectedIndices: SnapshotStateList<Int>,
    private val nodePositions: List<Pair<Float, Float>>,
    private val solvedCurrent: MutableState<Boolean>,
    private val feedback: MutableState<String?>,
    private val letters: List<Char>,
    private val currentWord: String,
) {

    suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                if (!solvedCurrent.value) {
                    // A new drag discards the previous guess and any wrong-answer message before
                    // collecting nodes.
                    feedback.value = null; selectedIndices.clear()
                    val hit = findWordNodeIndex(offset, nodeOffsets(), threshold())
                    if (hit != null) selectedIndices.add(hit)
                }
            },
            onDrag = { change, _ ->
                if (!solvedCurrent.value) {
                    val hit = findWordNodeIndex(change.position, nodeOffsets(), threshold())
                    // Each node counts once per drag, and the selection never grows past the
                    // word's length.
                    if (hit != null && hit !in selectedIndices && selectedIndices.size < currentWord.length) {
                        selectedIndices.add(hit)
                    }
                }
            },
            onDragEnd = {
                if (!solvedCurrent.value && selectedIndices.isNotEmpty()) {
                    val built = buildWordGuess(selectedIndices, letters)
                    // Only a release decides the guess; a failed guess keeps the word unsolved so
                    // the user can retry.
                    if (built == currentWord) {
                        playResultDing(true); feedback.value = null; solvedCurrent.value = true
                    } else {
                        playResultDing(false); feedback.value = Strings.wordsWrong
                    }
                    // Cleared after either outcome so the next drag starts empty; once solved,
                    // further drags are ignored.
                    selectedIndices.clear()
                }
            },
            onDragCancel = { selectedIndices.clear() }
        )
    }

    // Node positions are stored as fractions of the canvas size.
    private fun PointerInputScope.nodeOffsets() =
        nodePositions.map { (fx, fy) -> Offset(fx * size.width, fy * size.height) }

    // Hit radius: 13% of the smaller canvas side, but at least 30 pixels.
    private fun PointerInputScope.threshold() =
        (minOf(size.width, size.height).toFloat() * 0.13f).coerceAtLeast(30f)
}
