/*
 * Renders the full-screen player for the current song from a PlayerState snapshot: a title bar, a
 * lyrics area, and a bottom panel with seek bar, times and transport buttons, plus dialogs for
 * repeat/speed settings and song details. Data flows from playerState into the layout, while user
 * actions leave through the nullable PlayerController and the onNext, onPrevious and onDismiss
 * callbacks. The settings dialog also writes repeatMode and playbackSpeed back into playerState.
 * Timed lyrics are highlighted through currentLyricIndex and kept in view by effects on a shared
 * LazyListState, while untimed lyrics are shown as split plain lines. Remembered local flags
 * decide which dialog, spinner or swipe state is active.
 */
package asil.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import asil.music.data.LyricsLine
import asil.music.data.Song
import asil.music.player.PlayerController
import asil.music.player.PlayerState
import asil.music.player.RepeatMode
import asil.music.settings.AppLanguage
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogMessage
import asil.music.ui.components.AppDialogTitle
import coil3.ImageLoader
import coil3.compose.AsyncImage
import kotlin.math.max

/**
 * Renders nothing without a current song. With a null controller, seeking, play/pause, rewind,
 * forward and repeat changes do nothing, though a speed pick still updates playerState and onNext,
 * onPrevious and onDismiss are still called. songInfo defaults to returning null, which makes the
 * info dialog show only the song title. swipeDismissEnabled adds a leading-edge strip whose
 * rightward drag calls onDismiss.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PlayerSheet(
    playerState: PlayerState,
    controller: PlayerController?,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    songInfo: (Song) -> PlayerSongInfo? = { null },
    swipeDismissEnabled: Boolean = false,
    onDismiss: () -> Unit,
) {
    // With no current song everything below is skipped, including both dialogs, so the sheet draws
    // nothing at all.
    val currentSong = playerState.currentSong ?: return
    // Floored at 1 ms so progress and seek math always divide by a positive number; an unknown
    // duration of 0 becomes 1.
    val durationMs = playerState.durationMs.coerceAtLeast(1L)
    // Clamped into the song, so a reported 185000 ms with a 180000 ms duration shows as 180000 and
    // the filled bar never overflows; negative positions show as 0.
    val currentPositionMs = playerState.currentPositionMs.coerceIn(0L, durationMs)
    // Null selects the untimed plain-text view below; a non-null but empty list still uses the
    // timed list and shows the no-lyrics placeholder.
    val parsedLyrics = currentSong.lyricsLines
    // Cached per song id and lyrics text so the split is not redone on every position update; only
    // the untimed branch reads it.
    val lyricLines = remember(currentSong.id, currentSong.lyrics) {
        currentSong.lyrics.split("\n")
    }
    // -1 means no line is highlighted: there are no timed lyrics, or playback is before the first
    // line's start.
    val activeLyricIndex =
        if (parsedLyrics != null) currentLyricIndex(parsedLyrics, currentPositionMs, durationMs) else -1
    // Shared by the scroll-reset effect, the follow-the-active-line effect and the LazyColumn
    // itself.
    val lyricsScrollState = rememberLazyListState()
    // Only used to decide whether the active lyric is drawn bold; Persian keeps the normal weight.
    val isLatinLayout = Strings.language != AppLanguage.Persian

    val activeLyricColor = MaterialTheme.colorScheme.primary
    val titleLarge = MaterialTheme.typography.titleLarge
    // Title and active lyric styles are their theme styles plus 2 sp, e.g. a 22 sp titleLarge
    // becomes 24 sp.
    val titleStyle = titleLarge.copy(fontSize = (titleLarge.fontSize.value + 2f).sp)
    val bodyLarge = MaterialTheme.typography.bodyLarge
    val lyricsStyle = bodyLarge.copy(fontSize = (bodyLarge.fontSize.value + 2f).sp)
    val lyricsSecondaryStyle = MaterialTheme.typography.bodyMedium
    var showSettings by remember { mutableStateOf(false) }
    var showSongInfo by remember { mutableStateOf(false) }
    // True while the seek bar is being dragged; it swaps the play/pause button for a spinner until
    // the drag ends or is cancelled.
    var isSeeking by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val context = LocalContext.current
    // One image loader per Context, used only for the artwork in the song info dialog.
    val imageLoader = remember(context) { ImageLoader.Builder(context).build() }

    // The dismiss distance is 72 dp turned into pixels once per density, e.g. 189 px at density
    // 2.625.
    val dismissThresholdPx = remember(density) { with(density) { 72.dp.toPx() } }
    // Held outside pointerInput so every drag callback sees the same values; the delta only sums
    // rightward movement.
    var edgeSwipeStarted by remember { mutableStateOf(false) }
    var edgeSwipeDelta by remember { mutableStateOf(0f) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 16.dp, bottom = 32.dp),
    ) {
        if (swipeDismissEnabled) {
            // Narrow strip on the leading edge: a rightward drag past the threshold dismisses the sheet.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(28.dp)
                    .align(Alignment.CenterStart)
                    .pointerInput(Unit) {
                        // Leftward movement is ignored, not subtracted, so moving right 100 px,
                        // left 50 px, then right 10 px counts as 110 px.
                        detectHorizontalDragGestures(
                            onDragStart = {
                                edgeSwipeStarted = true
                                edgeSwipeDelta = 0f
                            },
                            onDragEnd = {
                                if (edgeSwipeStarted && edgeSwipeDelta >= dismissThresholdPx) onDismiss()
                                edgeSwipeStarted = false
                                edgeSwipeDelta = 0f
                            },
                            onDragCancel = {
                                edgeSwipeStarted = false
                                edgeSwipeDelta = 0f
                            },
                            onHorizontalDrag = { _, dx ->
                                if (!edgeSwipeStarted) return@detectHorizontalDragGestures
                                if (dx > 0f) edgeSwipeDelta += dx
                            },
                        )
                    },
            )
        }
        // Three stacked regions: a fixed title bar, the lyrics area taking all leftover height,
        // and the bottom control panel.
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // One ellipsized line; the 56 dp padding on both sides keeps the centred title
                    // clear of the 48 dp close button at the end while staying symmetric.
                    Text(
                        text = currentSong.title,
                        style = titleStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = Color(0xFFFF9800),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 56.dp)
                    )
                    IconButton(
                        modifier = Modifier.size(48.dp).align(Alignment.CenterEnd),
                        onClick = onDismiss
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                }
            }

            // weight(1f) gives the lyrics area whatever height the title bar and controls leave
            // over.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (parsedLyrics != null) {
                    // Jumps to the top without animation when the song changes, so new lyrics
                    // never start at the previous song's scroll offset.
                    LaunchedEffect(currentSong.id) {
                        lyricsScrollState.scrollToItem(0)
                    }
                    LaunchedEffect(activeLyricIndex, parsedLyrics, currentSong.id) {
                        // Covers -1 and any index outside the list, such as for an empty list.
                        if (activeLyricIndex !in parsedLyrics.indices) return@LaunchedEffect
                        val visible = lyricsScrollState.layoutInfo.visibleItemsInfo
                        // Before the first layout there is no visible item info to compare with,
                        // so it scrolls straight to the line.
                        if (visible.isEmpty()) {
                            lyricsScrollState.animateScrollToItem(activeLyricIndex)
                            return@LaunchedEffect
                        }
                        val firstVisible = visible.first().index
                        val lastVisible = visible.last().index
                        val fullyVisible = activeLyricIndex >= firstVisible &&
                            activeLyricIndex <= max(lastVisible - 1, firstVisible)
                        if (!fullyVisible) lyricsScrollState.animateScrollToItem(activeLyricIndex)
                    }
                    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
                    LazyColumn(
                        state = lyricsScrollState,
                        modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Timed mode with no lines shows an icon and a no-lyrics message instead
                        // of an empty list.
                        if (parsedLyrics.isEmpty()) {
                            item {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.MusicNote,
                                        contentDescription = null,
                                        modifier = Modifier.size(80.dp),
                                        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                                    )
                                    Spacer(Modifier.height(32.dp))
                                    Text(
                                        text = Strings.noLyrics,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = onSurfaceColor,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        } else {
                            itemsIndexed(
                                parsedLyrics,
                                key = { index, _ -> "${currentSong.id}_$index" },
                            ) { index, line ->
                                val isActive = index == activeLyricIndex
                                // The active line uses the primary colour and the enlarged
                                // bodyLarge style; other lines use bodyMedium in onSurface, so the
                                // highlighted line grows when it becomes active.
                                Text(
                                    text = line.text,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = if (isActive) activeLyricColor else onSurfaceColor,
                                    style = if (isActive) lyricsStyle else lyricsSecondaryStyle,
                                    fontWeight = if (isActive && isLatinLayout) FontWeight.Bold else null,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                } else {
                    // Untimed lyrics have no highlight or auto-scroll; every line uses the same
                    // style, and this scroll state is separate from the timed list's state.
                    val lyricsScroll = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(lyricsScroll)
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        lyricLines.forEach { line ->
                            Text(
                                text = line,
                                style = lyricsStyle,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            )
                        }
                    }
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Fraction played, used as the width of the filled bar, e.g. 45000 of 180000
                    // ms gives 0.25.
                    val progress = (if (durationMs > 0) (currentPositionMs.toFloat() / durationMs) else 0f).coerceIn(0f, 1f)
                    // Forced left-to-right so the bar fills from the left and the elapsed time
                    // stays on the left even in a right-to-left language.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        val timeBaseStyle = MaterialTheme.typography.bodyLarge
                        // Time labels are 2 sp smaller than bodyLarge but never below 8 sp.
                        val timeStyle = timeBaseStyle.copy(
                            fontSize = (timeBaseStyle.fontSize.value - 2f).coerceAtLeast(8f).sp
                        )
                        // The 24 dp box is the touch target for seeking. A tap seeks once, and a
                        // drag seeks on every move. x is divided by the width inside the padding,
                        // so on a 300 px bar a tap at 150 px in a 200000 ms song seeks to 100000
                        // ms. Both detectors are keyed on durationMs and the controller, so they
                        // restart with the new length or controller instead of keeping the old one.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(24.dp)
                                .padding(horizontal = 16.dp)
                                .pointerInput(durationMs, controller) {
                                    detectTapGestures { offset ->
                                        val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                                        controller?.seekTo((fraction * durationMs).toLong())
                                    }
                                }
                                .pointerInput(durationMs, controller) {
                                    detectHorizontalDragGestures(
                                        onDragStart = { isSeeking = true },
                                        onDragEnd = { isSeeking = false },
                                        onDragCancel = { isSeeking = false },
                                        onHorizontalDrag = { change, _ ->
                                            val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                                            controller?.seekTo((fraction * durationMs).toLong())
                                        },
                                    )
                                },
                        ) {
                            // Full-width track along the bottom 8 dp of the taller touch area.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
                            )
                            // Filled portion drawn over the track from the left, sized by
                            // progress.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .fillMaxWidth(progress)
                                    .height(8.dp)
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shown as m:ss, e.g. 185000 ms reads 3:05.
                            Text(text = currentPositionMs.formatMs(), style = timeStyle)
                            Text(text = durationMs.formatMs(), style = timeStyle)
                        }
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
                        ) {
                            // Side controls are 40 dp and the central play button is 56 dp, all
                            // spaced 8 dp and centred as a group.
                            val controlSize = 40.dp
                            val playButtonSize = 56.dp
                            Row(
                                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Order from start to end: settings, previous, rewind, play/pause,
                                // forward, next, info; the first and last only open local dialogs.
                                AlignedControlButton(onClick = { showSettings = true }, size = controlSize) {
                                    Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                                }
                                AlignedControlButton(onClick = onPrevious, size = controlSize) {
                                    Icon(imageVector = Icons.Default.SkipPrevious, contentDescription = null)
                                }
                                AlignedControlButton(onClick = { controller?.seekBackward() }, size = controlSize) {
                                    Icon(imageVector = Icons.Default.FastRewind, contentDescription = null)
                                }
                                // The real play/pause button appears only when playback is not
                                // starting, buffering or being dragged. It also needs either a
                                // known duration above the 1 ms floor or playback already running.
                                // So a freshly loaded song reporting duration 0 shows the spinner
                                // until its duration arrives or it starts playing.
                                if (!playerState.isStartingPlayback && !playerState.isBuffering && !isSeeking &&
                                    (durationMs > 1L || playerState.isPlaying)
                                ) {
                                    GlassIconButton(
                                        onClick = { controller?.playPause() },
                                        buttonSize = playButtonSize,
                                        iconSize = 30.dp,
                                    ) {
                                        Icon(
                                            imageVector = if (playerState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                            contentDescription = if (playerState.isPlaying) {
                                                Strings.pauseContentDescription
                                            } else {
                                                Strings.playContentDescription
                                            },
                                            modifier = Modifier.size(30.dp),
                                        )
                                    }
                                } else {
                                    // The spinner sits in a button of the same 56 dp size with an
                                    // empty click, so the row does not shift when the two states
                                    // swap.
                                    GlassIconButton(
                                        onClick = {},
                                        buttonSize = playButtonSize,
                                        iconSize = 28.dp,
                                    ) {
                                        CircularProgressIndicator(modifier = Modifier.fillMaxSize())
                                    }
                                }
                                AlignedControlButton(onClick = { controller?.seekForward() }, size = controlSize) {
                                    Icon(imageVector = Icons.Default.FastForward, contentDescription = null)
                                }
                                AlignedControlButton(onClick = onNext, size = controlSize) {
                                    Icon(imageVector = Icons.Default.SkipNext, contentDescription = null)
                                }
                                AlignedControlButton(onClick = { showSongInfo = true }, size = controlSize) {
                                    Icon(imageVector = Icons.Default.Info, contentDescription = null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Settings dialog with a repeat-mode segmented row and speed chips; both rows are laid out
    // left-to-right.
    if (showSettings) {
        AppDialogContainer(
            onDismiss = { showSettings = false },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppDialogTitle(Strings.playerSettingsTitle, textAlign = TextAlign.Center)
                PlayerSettingsSectionLabel(text = Strings.repeat)
                val repeatModes = RepeatMode.entries
                // Position of the current mode in enum order; the coercion turns an indexOf result
                // of -1 into 0 so the first segment is selected.
                val selectedIndex = repeatModes.indexOf(playerState.repeatMode).coerceAtLeast(0)
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    SingleChoiceSegmentedButtonRow {
                        repeatModes.forEachIndexed { index, mode ->
                            val label = when (mode) {
                                RepeatMode.Off -> Strings.repeatModeOff
                                RepeatMode.One -> Strings.repeatModeOne
                                RepeatMode.All -> Strings.repeatModeAll
                            }
                            // A tap updates both the controller and playerState so the selection
                            // moves at once; it does nothing without a controller or when that
                            // mode is already set.
                            SegmentedButton(
                                selected = index == selectedIndex,
                                onClick = {
                                    val nextMode = repeatModes[index]
                                    if (controller != null && playerState.repeatMode != nextMode) {
                                        controller.setRepeatMode(nextMode)
                                        playerState.repeatMode = nextMode
                                    }
                                },
                                shape = SegmentedButtonDefaults.itemShape(index, repeatModes.size),
                                label = {
                                    Text(
                                        text = label,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                },
                            )
                        }
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                PlayerSettingsSectionLabel(text = Strings.speed)
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Six fixed speeds in rows of at most three, giving two rows.
                    val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = 3,
                    ) {
                        speeds.forEach { speed ->
                            FilterChip(
                                selected = playerState.playbackSpeed == speed,
                                onClick = { playerState.playbackSpeed = speed; controller?.setSpeed(speed) },
                                label = {
                                    Text(text = Strings.speedChipLabel(speed))
                                },
                            )
                        }
                    }
                }
            }
            AppDialogActions {
                OutlinedButton(onClick = { showSettings = false }) {
                    Text(text = Strings.close)
                }
            }
        }
    }

    // songInfo is called during composition while the dialog is open; null info or blank fields
    // fall back below.
    if (showSongInfo) {
        val info = songInfo(currentSong)
        AppDialogContainer(onDismiss = { showSongInfo = false }) {
            // Artwork appears only for a non-blank URL and is loaded with the loader remembered
            // above.
            val imageUrl = info?.imageUrl.orEmpty()
            if (imageUrl.isNotBlank()) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        imageLoader = imageLoader,
                        modifier = Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)),
                    )
                }
            }
            // Uses the info title when it is non-blank, otherwise the song's own title.
            Text(
                text = info?.title?.takeIf { it.isNotBlank() } ?: currentSong.title,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The description block is left out entirely when it is blank or info is null.
            val description = info?.description.orEmpty()
            if (description.isNotBlank()) {
                AppDialogMessage(description, textAlign = TextAlign.Start)
            }
            AppDialogActions {
                OutlinedButton(onClick = { showSongInfo = false }) {
                    Text(text = Strings.close)
                }
            }
        }
    }
}

/**
 * Centred, muted section heading with an 8 dp gap below it, shared by the repeat and speed
 * sections.
 */
@Composable
private fun PlayerSettingsSectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, end = 0.dp, top = 0.dp, bottom = 8.dp),
    )
}

/**
 * An 18 dp rounded tile with a translucent onSurface background and the whole tile clickable.
 * Content sits in a centred iconSize box, so both a 30 dp icon and a 28 dp spinner fit inside the
 * same 56 dp tile.
 */
@Composable
private fun GlassIconButton(
    onClick: () -> Unit,
    buttonSize: Dp,
    iconSize: Dp,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(buttonSize)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.size(iconSize),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

/**
 * Wraps an IconButton in a box of the same size so each control takes up exactly that size,
 * keeping all side buttons evenly aligned in the row.
 */
@Composable
private fun AlignedControlButton(
    onClick: () -> Unit,
    size: Dp,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(size)
        ) {
            content()
        }
    }
}

/**
 * Scans the lines in order and returns the first index whose start is at or before positionMs and
 * whose range has not ended. Each line ends where the next starts, and the last line runs through
 * the duration inclusive. With starts 0, 5000 and 12000 and duration 20000, position 7000 gives 1,
 * and both 15000 and 20000 give 2. Returns -1 when there is no match.
 */
private fun currentLyricIndex(lines: List<LyricsLine>, positionMs: Long, durationMs: Long): Int {
    // A single negative start turns off highlighting for the whole song.
    if (lines.isEmpty() || lines.any { it.startMs < 0L }) return -1
    if (positionMs < lines.first().startMs) return -1
    // The same 1 ms floor as the caller, so the last line still has an end when the duration is
    // unknown.
    val safeDuration = durationMs.coerceAtLeast(1L)
    return lines.indices.firstOrNull { index ->
        val current = lines[index]
        val next = lines.getOrNull(index + 1)
        val end = next?.startMs ?: safeDuration
        // For the last line, max keeps the range at least the single instant of its start even
        // when that start is past the duration.
        if (index == lines.lastIndex) positionMs >= current.startMs && positionMs <= max(end, current.startMs)
        else positionMs >= current.startMs && positionMs < end
    } ?: -1
}

/**
 * Integer division drops the leftover milliseconds, and minutes are not wrapped into hours, so
 * 3725000 ms gives 62:05.
 */
private fun Long.formatMs(): String {
    val totalSec = this / 1000
    val m = totalSec / 60
    val s = totalSec % 60
    // Seconds are zero-padded to two digits, e.g. 65000 ms gives 1:05 rather than 1:5.
    return "$m:${if (s < 10) "0$s" else "$s"}"
}
