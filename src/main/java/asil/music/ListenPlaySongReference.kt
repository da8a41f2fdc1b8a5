/*
 * Adapts the three-argument play callback (song, queue, index) to onPlaySong, binding the player
 * state, playback scope, start-job holder and player controller given at construction.
 */
package asil.music

import androidx.compose.runtime.MutableState
import asil.music.data.Song
import asil.music.player.PlayerController
import asil.music.player.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Same adapter as RowsPlaySongReference; it forwards to onPlaySong with the same captured state.
 */
internal class ListenPlaySongReference(
    private val playerState: PlayerState,
    private val playbackScope: CoroutineScope,
    private var playbackStartJob: MutableState<Job?>,
    private val playerController: PlayerController
) : Function3<Song, List<Song>, Int, Unit> {
    /**
     * The index goes through as given; nothing here checks it against the queue size.
     */
    override fun invoke(song: Song, queue: List<Song>, index: Int) {
        onPlaySong(playerState, playbackScope, playbackStartJob, playerController, song, queue, index)
    }
}
