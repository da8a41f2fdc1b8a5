/*
 * Function adapter for song rows: it keeps the player state, scope, start-job holder and
 * controller from construction and passes each song, queue and index straight to onPlaySong.
 */
package asil.music

import androidx.compose.runtime.MutableState
import asil.music.data.Song
import asil.music.player.PlayerController
import asil.music.player.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RowsPlaySongReference(
    private val playerState: PlayerState,
    private val playbackScope: CoroutineScope,
    private var playbackStartJob: MutableState<Job?>,
    private val playerController: PlayerController
) : Function3<Song, List<Song>, Int, Unit> {
    override fun invoke(song: Song, queue: List<Song>, index: Int) {
        onPlaySong(playerState, playbackScope, playbackStartJob, playerController, song, queue, index)
    }
}
