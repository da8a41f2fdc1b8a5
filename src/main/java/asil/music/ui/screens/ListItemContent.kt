/*
 * Draws one row of a lazy list of music entities as a clickable card. invoke finds the row's song
 * through songByMusicId, using the item id as a string. It then works out whether that song is
 * playing or pending, and builds one play action that both the card click and the card content
 * use. Playing writes pendingSongId before it calls onPlaySong. An item with no song writes a
 * notice into itemNotice instead.
 */
package asil.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import asil.music.core.model.MusicEntity
import asil.music.data.Song
import asil.music.player.PlayerState
import asil.music.strings.Strings

import coil3.ImageLoader

internal class ListItemContent(
    val items: List<MusicEntity>,
    val songByMusicId: Map<String, Song?>,
    val playerState: PlayerState,
    val songs: List<Song>,
    val onPlaySong: (Song, List<Song>, Int) -> Unit,
    val pendingSongId: MutableState<String?>,
    val itemNotice: MutableState<String?>,
    val mediaUrlBuilder: (String?) -> String,
    val imageLoader: ImageLoader
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val itemSong = songByMusicId[item.id.toString()]
        // Counts as current only while the player is playing, not while it is paused.
        val isCurrent = playerState.currentSong?.id == itemSong?.id && playerState.isPlaying
        // Pending while this song was just requested or the player is still starting it
        val isPending = itemSong?.id != null && (pendingSongId.value == itemSong.id || (
            playerState.currentSong?.id == itemSong.id && playerState.isStartingPlayback))
        // Keyed on itemSong, songs and onPlaySong. The two MutableStates are read only when the
        // action runs, so their latest values apply.
        val playItemAction: () -> Unit = remember(itemSong, songs, onPlaySong) {
            {
                if (itemSong != null) {
                    pendingSongId.value = itemSong.id
                    // A song found at position 3 starts the queue at 3. A song missing from songs
                    // gives -1, which is raised to 0, so playback starts at the head of the queue.
                    val startIndex = songs.indexOfFirst { it.id == itemSong.id }.coerceAtLeast(0)
                    onPlaySong.invoke(itemSong, songs, startIndex)
                } else {
                    itemNotice.value = Strings.noAudio
                }
            }
        }
        val onClick = remember(playItemAction) { playItemAction.playItemClick() }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            content = itemSong.songItemContent(
                isPending,
                isCurrent,
                playItemAction,
                mediaUrlBuilder,
                item,
                imageLoader
            )
        )
    }
}
