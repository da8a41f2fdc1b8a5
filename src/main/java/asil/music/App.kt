/*
 * The app's root composable, which MainActivity sets as its content. It takes AppController from
 * Koin, starts the splash flow once, and shows the route the controller holds: the splash, the
 * login, or the main tabs with the mini player, the full-screen player and the Profile detail
 * pages. The small classes beside this file in the root package are its effects, lambdas and
 * function references; they are wired here.
 */
package asil.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import asil.music.ads.AdPlacementController
import asil.music.core.auth.appVersionName
import asil.music.core.model.localizedDescription
import asil.music.core.model.localizedTitle
import asil.music.core.nav.DetailRoute
import asil.music.core.nav.RootRoute
import asil.music.core.vm.AppController
import asil.music.data.Song
import asil.music.deeplink.PaymentDeepLinkBridge
import asil.music.player.PlayerController
import asil.music.player.PlayerState
import asil.music.player.createPlayerController
import asil.music.settings.SettingsState
import asil.music.strings.Strings
import asil.music.theme.ChakavakTheme
import asil.music.theme.setSystemBarColors
import asil.music.theme.toArgbLong
import asil.music.ui.components.NetworkLoadingOverlay
import asil.music.ui.platform.PlayerFullscreenBackHandler
import asil.music.ui.player.MiniPlayerBar
import asil.music.ui.player.PlayerSheet
import asil.music.ui.player.PlayerSongInfo
import asil.music.ui.screens.AuthScreen
import asil.music.ui.screens.ChallengeScreen
import asil.music.ui.screens.HomeScreen
import asil.music.ui.screens.ListenScreen
import asil.music.ui.screens.LogoutConfirmDialog
import asil.music.ui.screens.ProfileScreen
import asil.music.ui.screens.RemoveObserverDisposableEffectResult
import asil.music.ui.screens.RowsScreen
import asil.music.ui.screens.SettingsScreen
import asil.music.ui.screens.SplashScreen
import asil.music.ui.screens.SubscriptionsScreen
import asil.music.ui.screens.SupportScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

@Composable
fun App() {
    // MainActivity has started Koin before setContent, so both are resolved the same way it does.
    val controller = remember { GlobalContext.get().get<AppController>() }
    val adPlacement = remember { GlobalContext.get().get<AdPlacementController>() }
    val settings = remember { SettingsState() }
    val playerState = remember { PlayerState() }
    val playbackScope = rememberCoroutineScope()
    val playbackStartJob = remember { mutableStateOf<Job?>(null) }
    // The callbacks arrive on the main thread (AndroidPlayerController posts them) and only write
    // PlayerState, which every player view reads.
    val playerController = remember {
        createPlayerController(
            onStateChange = { isPlaying, positionMs, durationMs, isBuffering ->
                playerState.isPlaying = isPlaying
                playerState.currentPositionMs = positionMs
                playerState.durationMs = durationMs
                playerState.isBuffering = isBuffering
            },
            onTrackChanged = { index ->
                playerState.queueIndex = index
                playerState.currentSong = playerState.queue.getOrNull(index) ?: playerState.currentSong
            },
            onPlaybackReady = { playerState.isStartingPlayback = false },
            onPlaybackError = { playerState.isStartingPlayback = false },
        )
    }
    val playSong = remember { RowsPlaySongReference(playerState, playbackScope, playbackStartJob, playerController) }
    val playListenSong = remember { ListenPlaySongReference(playerState, playbackScope, playbackStartJob, playerController) }
    val mediaImageUrl = remember(controller) { MediaImageUrlReference(controller) }
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // MainActivity only prepares the controller; the splash flow starts here, once.
    LaunchedEffect(Unit) { controller.bootstrap() }
    LaunchedEffect(controller.settings) { ApplySettingsAction(settings, controller)() }
    LaunchedEffect(NavigationState.pendingMainTab) { SyncPendingMainTabAction(controller)() }
    LaunchedEffect(
        controller.currentTab,
        controller.detailRoute,
        NavigationState.listenTabBack,
        NavigationState.rowsCategoryDetailBack,
        NavigationState.challengeTabBack,
    ) { TabSubPageBackAction(controller)() }
    LaunchedEffect(controller.rootRoute) {
        ClearStalePlaybackAction(controller, playerState, playerController, playbackStartJob)()
    }
    DisposableEffect(playerController) { PlaybackStopDisposable(playerController, playbackStartJob) }
    val shouldKeepScreenAwake = settings.keepScreenOn
    LaunchedEffect(shouldKeepScreenAwake) { ScreenAwakeAction(shouldKeepScreenAwake)() }
    DisposableEffect(Unit) { ScreenAwakeDisposable() }
    // Payment returns reach the controller through the bridge while App is shown.
    DisposableEffect(controller) {
        PaymentDeepLinkBridge.bind(controller)
        PaymentDeepLinkDisposable()
    }
    // Coming back from the system settings re-checks the automatic date/time gate.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) controller.enforceDateTimeAutoGateOnResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverDisposableEffectResult(lifecycleOwner, observer)
    }

    // Strings is a plain object, so the tree is keyed on the language to redraw every text.
    Strings.language = settings.language
    ChakavakTheme(theme = settings.theme, language = settings.language) {
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalLayoutDirection provides if (settings.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalDensity provides Density(density.density, fontScale = settings.fontScale),
        ) {
            val barColor = MaterialTheme.colorScheme.background
            LaunchedEffect(barColor) { setSystemBarColors(barColor.toArgbLong(), barColor.toArgbLong()) }
            Box(modifier = Modifier.fillMaxSize()) {
                key(settings.language) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ) {
                        when (controller.rootRoute) {
                            RootRoute.Splash -> SplashScreen(
                                connectionErrorMessage = controller.error,
                                connectionErrorTitle = controller.splashErrorTitle,
                                showConnectionError = controller.splashShowRetry,
                                isRetrying = controller.splashRetryLoading,
                                onRetry = controller::retrySplash,
                                updateLink = controller.forceUpdateLink,
                                updateMessage = controller.forceUpdateMessage,
                                forceUpdateRequired = controller.forceUpdateRequired,
                                showLanguageGate = controller.splashLanguagePickerVisible,
                                showDateTimeDialog = controller.splashDateTimeGateVisible,
                                showVpnProxyDialog = controller.splashVpnProxyGateVisible,
                                canOpenVpnSettings = true,
                                onOpenDateTimeSettings = controller::openDateTimeSettingsFromSplash,
                                onOpenVpnSettings = controller::openVpnSettingsFromSplash,
                                onPickLanguage = controller::onSplashLanguagePicked,
                                onContinueWithoutUpdate = controller::continueWithoutUpdate,
                                appVersionName = appVersionName(),
                            )

                            RootRoute.Auth -> AuthScreen(controller)

                            RootRoute.Main -> Scaffold(
                                bottomBar = {
                                    Column {
                                        MiniPlayerBar(
                                            playerState = playerState,
                                            onPlayPause = playerController::playPause,
                                            onClick = { NavigationState.isPlayerFullScreen = true },
                                            onClose = { clearPlaybackSession(playerState, playerController, playbackStartJob) },
                                        )
                                        MainNavigationBar(currentTab = controller.currentTab)
                                    }
                                },
                            ) { padding ->
                                Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                                    // Detail pages open under Profile, whose back closes them.
                                    val openDetail: (DetailRoute) -> Unit = { route ->
                                        NavigationState.pendingMainTab = NavTab.Profile
                                        controller.openDetail(route)
                                    }
                                    when (controller.currentTab) {
                                        NavTab.Home -> HomeScreen(
                                            onRefresh = controller::refreshMainData,
                                            onShowSubscriptions = { openDetail(DetailRoute.Subscriptions) },
                                        )

                                        NavTab.Rows -> RowsScreen(
                                            categories = controller.categories,
                                            musics = controller.musics,
                                            songs = controller.songs,
                                            playerState = playerState,
                                            isSubscribed = controller.subscriptionActive,
                                            selectedAuthor = controller.selectedAuthor,
                                            onCategoryClick = { controller.loadCategoryMusic(it) },
                                            onAuthorClick = controller::onAuthorSelected,
                                            onNavigateToSubscription = { openDetail(DetailRoute.Subscriptions) },
                                            onPlaySong = playSong,
                                        )

                                        NavTab.Listen -> ListenScreen(
                                            controller = controller,
                                            adPlacement = adPlacement,
                                            playerState = playerState,
                                            onPlaySong = playListenSong,
                                        )

                                        NavTab.Challenge -> ChallengeScreen(
                                            controller = controller,
                                            adPlacement = adPlacement,
                                            onOpenSubscription = { openDetail(DetailRoute.Subscriptions) },
                                        )

                                        NavTab.Profile -> when (controller.detailRoute) {
                                            DetailRoute.Settings -> SettingsScreen(
                                                settings = settings,
                                                onBack = controller::closeDetail,
                                                onPersist = controller::persistSettings,
                                            )

                                            DetailRoute.Subscriptions -> SubscriptionsScreen(
                                                controller = controller,
                                                onBack = controller::closeDetail,
                                            )

                                            DetailRoute.Support -> SupportScreen(onBack = controller::closeDetail)

                                            else -> ProfileScreen(
                                                auth = controller.auth,
                                                avatarUrl = "",
                                                onOpenSubscription = { openDetail(DetailRoute.Subscriptions) },
                                                onOpenSettings = { openDetail(DetailRoute.Settings) },
                                                onOpenSupport = { openDetail(DetailRoute.Support) },
                                                onLogoutClick = { showLogoutConfirm = true },
                                                settings = settings,
                                                onPersistSettings = controller::persistSettings,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (showLogoutConfirm) {
                        LogoutConfirmDialog(
                            onDismiss = { showLogoutConfirm = false },
                            onConfirm = controller::logout,
                        )
                    }

                    if (NavigationState.isPlayerFullScreen && playerState.currentSong != null) {
                        PlayerFullscreenBackHandler(onCollapse = { NavigationState.isPlayerFullScreen = false })
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                        ) {
                            PlayerSheet(
                                playerState = playerState,
                                controller = playerController,
                                onNext = playerController::next,
                                onPrevious = playerController::previous,
                                songInfo = { song -> songInfo(controller, mediaImageUrl, song) },
                                onDismiss = { NavigationState.isPlayerFullScreen = false },
                            )
                        }
                    }
                }
                NetworkLoadingOverlay(controller.loading)
            }
        }
    }
}

/**
 * Tab clicks go through pendingMainTab, the same path as the back press, so SyncPendingMainTabAction
 * is the one place that switches tabs.
 */
@Composable
private fun MainNavigationBar(currentTab: NavTab) {
    NavigationBar {
        NavTab.entries.forEach { tab ->
            val (label, icon) = navTabLabelAndIcon(tab)
            NavigationBarItem(
                selected = currentTab == tab,
                onClick = { NavigationState.pendingMainTab = tab },
                icon = { Icon(imageVector = icon, contentDescription = null) },
                label = { Text(text = label) },
            )
        }
    }
}

private fun navTabLabelAndIcon(tab: NavTab): Pair<String, ImageVector> = when (tab) {
    NavTab.Home -> Strings.navHome to Icons.Filled.Home
    NavTab.Rows -> Strings.navRows to Icons.Filled.LibraryMusic
    NavTab.Listen -> Strings.navListen to Icons.Filled.Headphones
    NavTab.Challenge -> Strings.navChallenge to Icons.Filled.EmojiEvents
    NavTab.Profile -> Strings.navProfile to Icons.Filled.Person
}

/**
 * The sheet's info dialog shows the catalogue entry behind the song (Rows or Listen), whose id the
 * song carries as text.
 */
private fun songInfo(controller: AppController, mediaImageUrl: (String?) -> String?, song: Song): PlayerSongInfo? {
    val music = (controller.musics + controller.listenMusics).firstOrNull { it.id.toString() == song.id }
        ?: return null
    return PlayerSongInfo(
        title = music.localizedTitle(Strings.language),
        description = music.localizedDescription(Strings.language),
        imageUrl = mediaImageUrl(music.thumbnailLink),
    )
}

/**
 * Shows the song at once as starting, then starts the player in a job so that a newer tap cancels
 * a start that has not run yet.
 */
internal fun onPlaySong(
    playerState: PlayerState,
    playbackScope: CoroutineScope,
    playbackStartJob: MutableState<Job?>,
    playerController: PlayerController,
    song: Song,
    queue: List<Song>,
    index: Int,
) {
    playbackStartJob.value?.cancel()
    playerState.currentSong = song
    playerState.queue = queue
    playerState.queueIndex = index
    playerState.currentPositionMs = 0L
    playerState.durationMs = 0L
    playerState.isStartingPlayback = true
    playbackStartJob.value = playbackScope.launch {
        playerController.play(song, queue, index)
    }
}

/**
 * Stops the player and empties PlayerState, so the mini player and the sheet disappear.
 */
internal fun clearPlaybackSession(
    playerState: PlayerState,
    playerController: PlayerController,
    playbackStartJob: MutableState<Job?>,
) {
    playbackStartJob.value?.cancel()
    playbackStartJob.value = null
    playerController.stop()
    NavigationState.isPlayerFullScreen = false
    playerState.currentSong = null
    playerState.queue = emptyList()
    playerState.queueIndex = 0
    playerState.isPlaying = false
    playerState.isStartingPlayback = false
    playerState.isBuffering = false
    playerState.currentPositionMs = 0L
    playerState.durationMs = 0L
}
