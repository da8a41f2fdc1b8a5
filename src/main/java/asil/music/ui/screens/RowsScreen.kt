/*
 * Renders a two-level browser: a three-column grid of categories and, once one is opened, a detail
 * view with author filter chips and a list of playable music cards, with an animated switch
 * between the two. The first category is pinned full width and always opens, while every later one
 * needs a subscription and otherwise raises a dialog. All view state is remembered locally: the
 * open category id, a pending song id, a short-lived notice and the dialog flag. The open category
 * is also published to NavigationState as a back action, and playback is handed to onPlaySong
 * while the tapped card shows a loading icon until the player reports that song.
 */
package asil.music.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Castle
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import asil.music.NavigationState
import asil.music.core.model.AuthorName
import asil.music.core.model.CategoryEntity
import asil.music.core.model.MusicEntity
import asil.music.core.model.localizedTitle
import asil.music.data.Song
import asil.music.player.PlayerState
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogMessage
import asil.music.ui.components.AppDialogTitle

import kotlinx.coroutines.delay

/**
 * Stateless toward its inputs: categories, musics and songs are shown as given, and every user
 * action leaves through the callbacks, except the open category and chip order, which stay local.
 */
@Composable
fun RowsScreen(
    categories: List<CategoryEntity>,
    musics: List<MusicEntity>,
    songs: List<Song>,
    playerState: PlayerState,
    isSubscribed: Boolean,
    selectedAuthor: AuthorName,
    onCategoryClick: (Long) -> Unit,
    onAuthorClick: (AuthorName) -> Unit,
    onNavigateToSubscription: () -> Unit,
    onPlaySong: (Song, List<Song>, Int) -> Unit
) {
    // Null shows the category grid and any id shows the detail view, so this single value drives
    // both the AnimatedContent target and the back action.
    var selectedCategoryId by remember { mutableStateOf<Long?>(null) }
    // Set when a music card is tapped and cleared only by the effect below, once the player
    // reports that song as current and no longer starting; until then the card shows an hourglass.
    var pendingSongId by remember { mutableStateOf<String?>(null) }
    // Cleared 1.5 seconds after being set by the effect keyed on it; assigning the same text again
    // while it is still shown changes no state, so that timer does not restart.
    var itemNotice by remember { mutableStateOf<String?>(null) }
    var showSubscriptionDialog by remember { mutableStateOf(false) }
    // Rebuilt only when the songs list changes; if two songs share an id, associateBy keeps the
    // later one.
    val songsById = remember(songs) { songs.associateBy { it.id } }
    // Keyed on categories so icons are reassigned only when the category list changes, not on each
    // recomposition.
    val categoryIcons = remember(categories) { resolveCategoryIcons(categories) }
    // Only reorders the chips; which chip looks selected comes from the selectedAuthor parameter.
    var localAuthor by remember { mutableStateOf(AuthorName.MOHAMMADREZA_SHAJARIAN) }
    // Remembered with no keys, so the same list instance is kept for the life of this composition.
    val authors = remember {
        listOf(
            AuthorName.MOHAMMADREZA_SHAJARIAN,
            AuthorName.MAHMOUD_KARIMI,
            AuthorName.ABDOLLAH_DAVAMI
        )
    }
    // The locally chosen author is listed first, followed by the others.
    val orderedAuthors = remember(authors, localAuthor) {
        // Example: localAuthor MAHMOUD_KARIMI gives [MAHMOUD_KARIMI, MOHAMMADREZA_SHAJARIAN,
        // ABDOLLAH_DAVAMI]; the order of the rest follows authors.
        val selectedFirst = authors.firstOrNull { it == localAuthor } ?: AuthorName.MOHAMMADREZA_SHAJARIAN
        listOf(selectedFirst) + authors.filterNot { it == selectedFirst }
    }

    // Pinning follows the caller's list order, not id order; an empty list gives null and no
    // pinned card, and drop(1) then leaves the grid empty too.
    val pinnedCategory = categories.firstOrNull()
    val gridCategories = categories.drop(1)

    // Empty when nothing is open, or when the open id is no longer in categories, so the header
    // then shows the format with an empty title.
    val selectedTitle = categories
        .firstOrNull { it.id == selectedCategoryId }
        ?.localizedTitle(Strings.language)
        .orEmpty()
    // Keyed on the selection, so each change first runs onDispose, clearing the callback, and then
    // installs the new value; leaving the screen also clears it, so no stale back action survives.
    DisposableEffect(selectedCategoryId) {
        NavigationState.rowsCategoryDetailBack = if (selectedCategoryId != null) {
            { selectedCategoryId = null }
        } else {
            null
        }
        onDispose { NavigationState.rowsCategoryDetailBack = null }
    }

    // Copied into locals so the effect below restarts when either the current song or the starting
    // flag changes.
    val currentSongId = playerState.currentSong?.id
    val startingPlayback = playerState.isStartingPlayback
    // Example: tapping song "a" sets pending to "a"; the player reports "a" while still starting,
    // so nothing clears; when starting turns false, pending becomes null and the hourglass goes.
    LaunchedEffect(currentSongId, startingPlayback) {
        if (pendingSongId != null &&
            playerState.currentSong?.id == pendingSongId &&
            !playerState.isStartingPlayback
        ) {
            pendingSongId = null
        }
    }

    // Keyed on the notice text, so setting a new message cancels the running delay and starts a
    // fresh 1500 ms wait.
    LaunchedEffect(itemNotice) {
        if (itemNotice != null) {
            delay(1500L)
            itemNotice = null
        }
    }

    // Both buttons close the dialog; only the buy button then calls onNavigateToSubscription,
    // after the flag is cleared.
    if (showSubscriptionDialog) {
        AppDialogContainer(
            onDismiss = { showSubscriptionDialog = false }
        ) {
            AppDialogTitle(Strings.buySubscription)
            AppDialogMessage(Strings.subscriptionRequiredMessage)
            AppDialogActions {
                OutlinedButton(onClick = { showSubscriptionDialog = false }) {
                    Text(Strings.cancel)
                }
                FilledTonalButton(onClick = {
                    showSubscriptionDialog = false
                    onNavigateToSubscription()
                }) {
                    Text(Strings.buySubscription)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 0.dp, vertical = 8.dp)
    ) {
        // The target is a Boolean, so only grid-to-detail and detail-to-grid switches animate: the
        // new view slides up from a tenth of its height over 220 ms while the old one slides a
        // tenth upward and fades out over 160 ms.
        AnimatedContent(
            targetState = selectedCategoryId == null,
            transitionSpec = {
                (slideInVertically(animationSpec = tween(220)) { it / 10 } + fadeIn(animationSpec = tween(220))) togetherWith
                    (slideOutVertically(animationSpec = tween(160)) { -it / 10 } + fadeOut(animationSpec = tween(160)))
            },
            label = "rows_content_anim"
        ) { showCategoryGrid ->
            if (showCategoryGrid) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                ) {
                    Text(
                        text = Strings.navRows,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = Strings.rowsDescription,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                    // weight(1f) gives the grid the height left under the two heading texts, which
                    // a lazy grid needs because it cannot measure unbounded height.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (pinnedCategory != null) {
                            // The key is a prefixed string, so it can never equal the Long id keys
                            // used by the grid items that follow; those ids must still be unique
                            // among themselves.
                            item(
                                key = "pinned_${pinnedCategory.id}",
                                span = { GridItemSpan(maxLineSpan) }
                            ) {
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(118.dp)
                                        .clickable {
                                            // Passed index 0, so isRowsCategoryLocked always
                                            // returns false and this card opens even without a
                                            // subscription.
                                            openCategoryOrShowSubscription(
                                                onCategoryClick = onCategoryClick,
                                                isSubscribed = isSubscribed,
                                                onShowSubscriptionDialog = { showSubscriptionDialog = true },
                                                onSelectedCategoryId = { selectedCategoryId = it },
                                                category = pinnedCategory,
                                                index = 0
                                            )
                                        },
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                                    )
                                ) {
                                    Box(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                                        Column(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Icon(
                                                imageVector = categoryIcons[pinnedCategory.id] ?: Icons.Filled.MusicNote,
                                                contentDescription = null,
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                            Spacer(modifier = Modifier.height(6.dp))
                                            // The prefix chosen by isMain appears only on the
                                            // pinned card; grid cards show the bare title.
                                            val prefix = if (pinnedCategory.isMain) Strings.categoryMainPrefix else Strings.categoryAvazPrefix
                                            Text(
                                                text = "$prefix ${pinnedCategory.localizedTitle(Strings.language)}",
                                                fontSize = 12.sp,
                                                textAlign = TextAlign.Center,
                                                lineHeight = 16.sp,
                                                maxLines = 3
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        items(
                            count = gridCategories.size,
                            key = { gridCategories[it].id }
                        ) { index ->
                            val category = gridCategories[index]
                            // Offsets by one so the index matches the category's position in the
                            // full categories list; the first grid card is index 1 and is
                            // therefore locked when unsubscribed.
                            val categoryIndex = index + 1
                            Card(
                                modifier = Modifier
                                    .height(118.dp)
                                    .clickable {
                                        openCategoryOrShowSubscription(
                                            onCategoryClick = onCategoryClick,
                                            isSubscribed = isSubscribed,
                                            onShowSubscriptionDialog = { showSubscriptionDialog = true },
                                            onSelectedCategoryId = { selectedCategoryId = it },
                                            category = category,
                                            index = categoryIndex
                                        )
                                    },
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                                )
                            ) {
                                Box(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Icon(
                                            imageVector = categoryIcons[category.id] ?: Icons.Filled.MusicNote,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                        Spacer(modifier = Modifier.height(6.dp))
                                        Text(
                                            text = category.localizedTitle(Strings.language),
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.Center,
                                            lineHeight = 16.sp,
                                            maxLines = 3
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxSize()
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Clearing the selection both flips back to the grid and, through the
                        // DisposableEffect, removes the published back action.
                        IconButton(onClick = { selectedCategoryId = null }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null
                            )
                        }
                        Text(
                            text = Strings.gusheOfCategory(selectedTitle),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keyed by enum name, which is unique per author, so reordering moves
                        // chips instead of recreating them.
                        items(
                            count = orderedAuthors.size,
                            key = { orderedAuthors[it].name }
                        ) { index ->
                            val author = orderedAuthors[index]
                            // Tapping updates the local order first and then informs the caller,
                            // whose selectedAuthor decides the highlight and icon tint.
                            FilterChip(
                                selected = author == selectedAuthor,
                                onClick = {
                                    localAuthor = author
                                    onAuthorClick(author)
                                },
                                label = { Text(authorLabel(author)) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.Person,
                                        contentDescription = null,
                                        tint = if (author == selectedAuthor)
                                            MaterialTheme.colorScheme.onSecondaryContainer
                                        else
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                    // Shown between the chips and the list only while a notice is set; the null
                    // fallback in the text is never reached inside this branch.
                    if (itemNotice != null) {
                        Text(
                            text = itemNotice ?: "",
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .fillMaxWidth()
                                .background(
                                    MaterialTheme.colorScheme.secondaryContainer,
                                    MaterialTheme.shapes.small
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    }

                    // Renders every entry of musics as passed in; nothing here filters by the open
                    // category or the chosen author.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        items(
                            count = musics.size,
                            key = { musics[it].id }
                        ) { index ->
                            val music = musics[index]
                            // Null when the entry's songId matches no song, which makes the card
                            // show a notice instead of playing.
                            val song = songsById[music.songId]
                            // True for the card just tapped, and also for whichever song the
                            // player is currently starting, even if it was started elsewhere.
                            val isThisLoading = pendingSongId == music.songId ||
                                (playerState.isStartingPlayback && playerState.currentSong?.id == music.songId)
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !playerState.isStartingPlayback) {
                                            if (song != null) {
                                                // The starting flag is read again at the moment the
                                                // click runs, not only when the modifier was built.
                                                if (playerState.isStartingPlayback) return@clickable
                                                pendingSongId = music.songId
                                                // The queue is every song referred to by some entry
                                                // in musics, kept in songs order, and the index is
                                                // the tapped song's place in it; pending is set
                                                // first so the hourglass appears at once.
                                                val queue = songs.filter { candidate ->
                                                    musics.any { it.songId == candidate.id }
                                                }
                                                onPlaySong(song, queue, queue.indexOf(song))
                                            } else {
                                                // Shows the no-file notice, which the timed effect
                                                // hides again after 1.5 seconds.
                                                itemNotice = Strings.noAudio
                                            }
                                        },
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                                )
                            ) {
                                Row(
                                    modifier = Modifier.padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = music.localizedTitle(Strings.language),
                                            style = MaterialTheme.typography.titleSmall
                                        )
                                        // Names that an AuthorName matches are shown
                                        // through authorLabel; unknown names pass through as
                                        // written, and an empty list yields a blank string that
                                        // hides the line.
                                        val singersText = music.singingAuthorNames
                                            .map { AuthorName.entries.firstOrNull { name -> name.name == it }?.let { name -> authorLabel(name) } ?: it }
                                            .joinToString(", ")
                                        if (singersText.isNotBlank()) {
                                            Text(
                                                text = singersText,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                                            )
                                        }
                                    }
                                    Icon(
                                        imageVector = if (isThisLoading)
                                            Icons.Filled.HourglassEmpty
                                        else
                                            Icons.Filled.PlayArrow,
                                        contentDescription = null
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sorting by id makes the mapping independent of input order. Example: ids 5, 2, 9 with 9 matching
 * Chahargah give 9 to MilitaryTech, 2 to MenuBook and 5 to Palette; with eleven fallback icons,
 * the twelfth non-Chahargah category wraps to MenuBook, since 11 % 11 is 0.
 */
private fun resolveCategoryIcons(categories: List<CategoryEntity>): Map<Long, ImageVector> {
    val fallbackIcons = listOf(
        Icons.Filled.MenuBook,
        Icons.Filled.Palette,
        Icons.Filled.HistoryEdu,
        Icons.Filled.Forest,
        Icons.Filled.Verified,
        Icons.Filled.Castle,
        Icons.Filled.AutoAwesome,
        Icons.Filled.Star,
        Icons.Filled.Public,
        Icons.Filled.Headphones,
        Icons.Filled.MilitaryTech
    )
    val ordered = categories.sortedBy { it.id }
    val result = linkedMapOf<Long, ImageVector>()
    // The first Chahargah category gets a fixed icon; the others cycle through the fallback list.
    val chahargahCategory = ordered.firstOrNull { category ->
        val title = "${category.titleFa} ${category.titleEn}".lowercase()
        title.contains(Strings.chahargahKeywordFa) ||
            title.contains(Strings.chahargahKeywordEn)
    }
    chahargahCategory?.let { result[it.id] = Icons.Filled.MilitaryTech }
    // Skipping the Chahargah category keeps the fallback cycle starting at MenuBook for the rest;
    // MilitaryTech is also the last fallback, so another category can receive the same icon.
    ordered.filterNot { it.id == chahargahCategory?.id }.forEachIndexed { index, category ->
        result[category.id] = fallbackIcons[index % fallbackIcons.size]
    }
    return result
}

/**
 * Either shows the subscription dialog and stops, or opens the category by setting the local
 * selection before telling the caller, so onCategoryClick runs only for unlocked categories.
 */
internal fun openCategoryOrShowSubscription(
    onCategoryClick: (Long) -> Unit,
    isSubscribed: Boolean,
    onShowSubscriptionDialog: () -> Unit,
    onSelectedCategoryId: (Long?) -> Unit,
    category: CategoryEntity,
    index: Int
) {
    if (isRowsCategoryLocked(isSubscribed, index)) {
        onShowSubscriptionDialog()
        return
    }
    onSelectedCategoryId(category.id)
    onCategoryClick(category.id)
}

/**
 * Index is the position in the full categories list: index 0 is always open; for example, index 2
 * is locked when isSubscribed is false and open when it is true.
 */
internal fun isRowsCategoryLocked(isSubscribed: Boolean, index: Int): Boolean =
    !isSubscribed && index > 0

/**
 * The player's Song for a catalogue entry carries the entry's id as text (core/mapper/UiMapper).
 */
private val MusicEntity.songId: String
    get() = id.toString()

/**
 * An entry names one author; NONE means no singer is named, which hides the singers line.
 */
private val MusicEntity.singingAuthorNames: List<String>
    get() = if (author == AuthorName.NONE) emptyList() else listOf(author.name)

/**
 * Chip and singer label of an author; NONE stands for all coaches.
 */
private fun authorLabel(author: AuthorName): String = when (author) {
    AuthorName.NONE -> Strings.coachAll
    AuthorName.ABDOLLAH_DAVAMI -> Strings.coachAbdollahDavami
    AuthorName.MAHMOUD_KARIMI -> Strings.coachMahmoudKarimi
    AuthorName.MOHAMMADREZA_SHAJARIAN -> Strings.coachMohammadrezaShajarian
}
