/*
 * Renders one song card in a lazy list. It matches a catalogue entity to its playable Song through
 * songByMusicId and reads playerState to show playing and pending status. A play request marks the
 * song pending in the shared pendingSongId and passes it, with the full songs list, to onPlaySong.
 * The completion callback clears the pending mark and stores any notice in itemNotice.
 */
package asil.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import asil.music.core.model.MusicEntity
import asil.music.core.model.localizedTitle
import asil.music.data.Song
import asil.music.player.PlayerState
import asil.music.strings.Strings

private class SongItem(
    private val items: List<MusicEntity>,
    private val songByMusicId: Map<String, Song>,
    private val playerState: PlayerState,
    private val songs: List<Song>,
    private val onPlaySong: (Song, List<Song>, (String?) -> Unit) -> Unit,
    private val pendingSongId: MutableState<String?>,
    private val itemNotice: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entity = items[index]
        // The map is keyed by the id's string form, so an entity with id 42 looks up "42". A
        // missing entry leaves song and songId null.
        val song = songByMusicId["${entity.id}"]
        val songId = song?.id
        val isPlaying = playerState.currentSong?.id == songId && playerState.isPlaying
        // Pending while the play request is outstanding or the player is still starting this song
        val isPending =
            songId != null && (pendingSongId.value == songId || (playerState.currentSong?.id == songId && playerState.isStartingPlayback))
        val playAction: () -> Unit = remember(song, songs, onPlaySong) {
            {
                // With no matching Song the click does nothing.
                if (song != null) {
                    // Set before onPlaySong so the card shows pending at once, and it stays set
                    // until the callback runs, unless another song has been tapped since.
                    pendingSongId.value = song.id
                    onPlaySong(song, songs) { notice ->
                        if (pendingSongId.value == song.id) pendingSongId.value = null
                        itemNotice.value = notice
                    }
                }
            }
        }
        val clickAction: () -> Unit = remember(playAction) {
            { playAction() }
        }
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = clickAction),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            content = {
                SongCardContent(entity, isPending, song, isPlaying, playAction)
            }
        )
    }
}

/**
 * The entry's title and a play button that shows an hourglass while pending and a pause icon while
 * this song plays; without a Song the button is disabled, as the card's click does nothing then.
 */
@Composable
private fun SongCardContent(
    entity: MusicEntity,
    isPending: Boolean,
    song: Song?,
    isPlaying: Boolean,
    onPlay: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = entity.localizedTitle(Strings.language),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall
        )
        IconButton(onClick = onPlay, enabled = song != null) {
            Icon(
                imageVector = when {
                    isPending -> Icons.Filled.HourglassEmpty
                    isPlaying -> Icons.Filled.Pause
                    else -> Icons.Filled.PlayArrow
                },
                contentDescription = null
            )
        }
    }
}
