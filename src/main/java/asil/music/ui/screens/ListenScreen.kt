/*
 * The Listen tab: four genre tiles and, once one is open, that genre's songs under a back arrow.
 * Opening a genre runs OpenListenCategoryAction (the ad placement first, then the controller);
 * the controller's listenActiveType decides which of the two views shows, so back only has to
 * clear it.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import asil.music.NavigationState
import asil.music.OpenListenCategoryAction
import asil.music.ads.AdPlacementController
import asil.music.core.model.MusicEntity
import asil.music.core.model.MusicType
import asil.music.core.model.localizedTitle
import asil.music.core.vm.AppController
import asil.music.data.Song
import asil.music.player.PlayerState
import asil.music.strings.Strings

import coil3.ImageLoader
import coil3.compose.AsyncImage

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ListenScreen(
    controller: AppController,
    adPlacement: AdPlacementController,
    playerState: PlayerState,
    onPlaySong: (Song, List<Song>, Int) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val imageLoader = remember(context) { ImageLoader.Builder(context).build() }
    val tiles = remember {
        listOf(
            ListenCategoryTile(MusicType.TASNIF, Icons.Filled.LibraryMusic),
            ListenCategoryTile(MusicType.AVAZ, Icons.Filled.RecordVoiceOver),
            ListenCategoryTile(MusicType.SOLO, Icons.Filled.Piano),
            ListenCategoryTile(MusicType.FOLKLORE, Icons.Filled.Forest)
        )
    }
    // Remembered so GridItemContent's click handlers, keyed on it, survive recomposition.
    val onOpenCategory: (ListenCategoryTile) -> Unit = remember(controller, adPlacement) {
        { tile -> scope.launch { OpenListenCategoryAction(adPlacement, controller, tile.type)() } }
    }
    val pendingSongId = remember { mutableStateOf<String?>(null) }
    val itemNotice = remember { mutableStateOf<String?>(null) }
    val activeType = controller.listenActiveType

    // Back is offered only while a genre is open; ListenTabBackEffect clears it on each change and
    // when the tab leaves composition.
    DisposableEffect(activeType) {
        NavigationState.listenTabBack = if (activeType != null) {
            { controller.clearListenCategory() }
        } else {
            null
        }
        ListenTabBackEffect()
    }
    // As in Rows: the pending mark goes once the player reports that song and has started it.
    LaunchedEffect(playerState.currentSong?.id, playerState.isStartingPlayback) {
        if (playerState.currentSong?.id == pendingSongId.value && !playerState.isStartingPlayback) {
            pendingSongId.value = null
        }
    }
    LaunchedEffect(itemNotice.value) {
        if (itemNotice.value != null) {
            delay(1500L)
            itemNotice.value = null
        }
    }

    if (activeType == null) {
        val gridItemContent = GridItemContent(tiles, onOpenCategory)
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                text = Strings.bestSongs,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
            Text(
                text = Strings.bestSongsTip,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    count = tiles.size,
                    key = GridItemKey(key = { (it as ListenCategoryTile).type.name }, items = tiles),
                    span = GridItemSpanProvider(span = { GridItemSpan(1) }, items = tiles),
                    contentType = GridItemContentType(contentType = GridItemNoContentType, items = tiles)
                ) { index -> gridItemContent(this, index) }
            }
        }
    } else {
        val musics = controller.listenMusics
        val songs = controller.listenSongs
        // Song ids are the music ids as text (UiMapper.toSong), so each row finds its song by id.
        val songByMusicId: Map<String, Song?> = remember(songs) { songs.associateBy { it.id } }
        val listItemContent = ListItemContent(
            items = musics,
            songByMusicId = songByMusicId,
            playerState = playerState,
            songs = songs,
            onPlaySong = onPlaySong,
            pendingSongId = pendingSongId,
            itemNotice = itemNotice,
            mediaUrlBuilder = controller::mediaImageUrl,
            imageLoader = imageLoader
        )
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { controller.clearListenCategory() },
                    content = ComposableSingletonsListenScreen.backIcon
                )
                Text(text = Strings.bestSongs, style = MaterialTheme.typography.titleMedium)
            }
            itemNotice.value?.let { notice ->
                Text(
                    text = notice,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(
                    count = musics.size,
                    key = ListItemKey(key = { (it as MusicEntity).id }, items = musics),
                    contentType = ListItemContentType(contentType = ListItemNoContentType, items = musics)
                ) { index -> listItemContent(this, index) }
            }
        }
    }
}

/**
 * Binds a tile to the grid's open callback, so each cell hands its own tile on.
 */
internal fun ((ListenCategoryTile) -> Unit).listenCategoryClick(category: ListenCategoryTile): () -> Unit =
    { this(category) }

/**
 * The inside of one genre tile: its icon over its label, laid out as a Challenge topic card.
 */
internal fun ListenCategoryTile.categoryTileContent(label: String): @Composable ColumnScope.() -> Unit = {
    challengeTopicPickerCard(locked = false, icon = icon, accent = MaterialTheme.colorScheme.primary, title = label)
}

/**
 * The card's click runs the same play action as the row's play button.
 */
internal fun (() -> Unit).playItemClick(): () -> Unit = { this() }

/**
 * One song row: thumbnail, title, and a play button that shows an hourglass while the song starts
 * and a level icon while it plays. A row without a song keeps the button, which then shows the
 * no-audio notice.
 */
internal fun Song?.songItemContent(
    isPending: Boolean,
    isCurrent: Boolean,
    playItemAction: () -> Unit,
    mediaUrlBuilder: (String?) -> String,
    item: MusicEntity,
    imageLoader: ImageLoader
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = mediaUrlBuilder(item.thumbnailLink),
            contentDescription = null,
            imageLoader = imageLoader,
            modifier = Modifier.size(48.dp).clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = this@songItemContent?.title ?: item.localizedTitle(Strings.language),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall
        )
        IconButton(onClick = playItemAction) {
            Icon(
                imageVector = when {
                    isPending -> Icons.Filled.HourglassEmpty
                    isCurrent -> Icons.Filled.GraphicEq
                    this@songItemContent == null -> Icons.Filled.MusicNote
                    else -> Icons.Filled.PlayArrow
                },
                contentDescription = null
            )
        }
    }
}
