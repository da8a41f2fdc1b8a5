/*
 * Holds playback state for Compose UI. Each property is backed by mutableStateOf, so composables
 * that read it recompose when it is written.
 */
package asil.music.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import asil.music.data.Song

class PlayerState {
    var currentSong by mutableStateOf<Song?>(null)
    var isPlaying by mutableStateOf(false)
    var isStartingPlayback by mutableStateOf(false)
    var isBuffering by mutableStateOf(false)
    var currentPositionMs by mutableStateOf(0L)
    var durationMs by mutableStateOf(0L)
    var repeatMode by mutableStateOf(RepeatMode.Off)
    var playbackSpeed by mutableStateOf(1f)
    var queue by mutableStateOf<List<Song>>(emptyList())
    var queueIndex by mutableStateOf(0)

    /**
     * An empty queue has lastIndex -1, so hasNext is false; with 3 songs, index 1 gives true and
     * index 2 gives false.
     */
    fun hasNext(): Boolean = queueIndex < queue.lastIndex
    fun hasPrevious(): Boolean = queueIndex > 0
}
