/*
 * Drives one ExoPlayer over a song queue while loading only a sliding window of the previous,
 * current and next songs as media items, and maps the player's item changes back to queue indices
 * that are reported through callbacks. play stores the queue, builds the window and prepares
 * paused; the STATE_READY handler then starts playback once and fires onPlaybackReady. Track
 * transitions rebuild the window around the new song, and the end of the window advances or wraps
 * the queue. A 500 ms main-thread loop posts position updates, and isPlaying changes start or
 * update the playback notification service unless stop has suppressed them. release cancels the
 * loop and frees the player, and a later play lazily builds a new one.
 */
package asil.music.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import asil.music.PlaybackNotificationService
import asil.music.data.Song
import asil.music.strings.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every callback is posted to the main looper rather than invoked from inside the player listener.
 */
class AndroidPlayerController(
    private val onStateChange: (isPlaying: Boolean, positionMs: Long, durationMs: Long, isBuffering: Boolean) -> Unit,
    private val onTrackChanged: (index: Int) -> Unit,
    private val onPlaybackReady: () -> Unit,
    private val onPlaybackError: () -> Unit
) : PlayerController {
    /**
     * Null until the first getPlayer call, and null again after release.
     */
    private var exoPlayer: ExoPlayer? = null
    private var job: Job? = null
    private var currentQueue: List<Song> = emptyList()
    /**
     * Position of the current song in currentQueue; it is clamped to the queue's range wherever it
     * is assigned.
     */
    private var queueIndex: Int = 0
    /**
     * Set by play so that the next STATE_READY starts playback exactly once; onPlayerError and
     * playQueueItemAt clear it so a later READY does not auto-start.
     */
    private var pendingStartAfterReady: Boolean = false
    private var notificationStarted: Boolean = false
    private var currentSongTitle: String = ""
    /**
     * Set by stop so that the isPlaying=false event caused by stopping does not restart the
     * notification that stop just removed; cleared by play and playQueueItemAt.
     */
    private var suppressNotificationUpdates: Boolean = false
    private var repeatMode: RepeatMode = RepeatMode.Off
    /** Queue index of the first ExoPlayer media item in the sliding window (prev/current/next). */
    private var playbackWindowStartIndex: Int = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun notifyState(isPlaying: Boolean, positionMs: Long, durationMs: Long) {
        // The buffering flag is read now, before posting, so it reflects the player state at the
        // moment of the call.
        val isBuffering = exoPlayer?.playbackState == Player.STATE_BUFFERING
        mainHandler.post { onStateChange(isPlaying, positionMs, durationMs, isBuffering) }
    }

    companion object {
        var instance: AndroidPlayerController? = null
    }

    /**
     * Builds the player and its listener only on the first call and returns the same instance
     * afterwards.
     */
    private fun getPlayer(context: Context): ExoPlayer {
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context).build().also { player ->
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                if (pendingStartAfterReady) {
                                    pendingStartAfterReady = false
                                    onPlaybackReady()
                                    player.play()
                                }
                                notifyState(player.isPlaying, player.currentPosition, player.duration)
                            }
                            Player.STATE_ENDED -> {
                                // Example: in a queue of 3 at index 2 with RepeatMode.All,
                                // nextIndex is 0; with Off, position is reported equal to duration
                                // so the UI shows the track as finished. RepeatMode.One never
                                // reaches this case because the player repeats the item itself.
                                val hasNext = queueIndex < currentQueue.lastIndex
                                val shouldLoop = repeatMode == RepeatMode.All && currentQueue.isNotEmpty()
                                val nextIndex = when {
                                    hasNext -> queueIndex + 1
                                    shouldLoop -> 0
                                    else -> null
                                }
                                if (nextIndex != null) {
                                    playQueueItemAt(player, nextIndex)
                                } else {
                                    notifyState(
                                        false,
                                        player.duration.coerceAtLeast(0L),
                                        player.duration.coerceAtLeast(0L)
                                    )
                                }
                            }
                        }
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        val pos = player.currentPosition
                        val dur = player.duration.coerceAtLeast(0L)
                        notifyState(isPlaying, pos, dur)
                        if (!suppressNotificationUpdates) {
                            startOrUpdateNotification(isPlaying)
                        }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        pendingStartAfterReady = false
                        mainHandler.post {
                            onPlaybackError()
                            notifyState(false, player.currentPosition, player.duration.coerceAtLeast(0L))
                        }
                    }
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        if (currentQueue.isEmpty()) return
                        // Example: if the window starts at queue index 4 and the player moves to
                        // local item 2, the new queueIndex is 6, clamped to the queue's last
                        // index.
                        val localIndex = player.currentMediaItemIndex.coerceAtLeast(0)
                        val nextQueueIndex =
                            (playbackWindowStartIndex + localIndex).coerceIn(0, currentQueue.lastIndex)
                        if (nextQueueIndex != queueIndex) {
                            queueIndex = nextQueueIndex
                            mainHandler.post { onTrackChanged(nextQueueIndex) }
                        }
                        val currentSong = currentQueue[queueIndex]
                        currentSongTitle = currentSong.title
                        // Rebuilds the window once playback reaches its first or last item while
                        // more songs exist on that side. For example, with 10 songs and window
                        // [3,4,5], auto-advancing to song 5 rebuilds it as [4,5,6] at the same
                        // position.
                        val atWindowTail = localIndex >= player.mediaItemCount - 1
                        val atWindowHead = localIndex == 0
                        val canAdvanceRemote = queueIndex < currentQueue.lastIndex
                        val canGoRemotePrev = queueIndex > 0
                        if ((atWindowTail && canAdvanceRemote) || (atWindowHead && canGoRemotePrev)) {
                            // The playing state and position are saved before setMediaItems
                            // replaces the items, so playback continues at the same point.
                            val shouldResume = player.isPlaying
                            val resumePos = player.currentPosition.coerceAtLeast(0L)
                            setPlaybackWindow(player, queueIndex, currentSong, startPositionMs = resumePos)
                            if (shouldResume) {
                                player.play()
                            }
                        }
                    }
                })
            }
            // Earlier setRepeatMode calls had no player to apply to, so the stored mode is pushed
            // now.
            applyRepeatModeToPlayer()
            startPositionUpdates()
        }
        return exoPlayer!!
    }

    /**
     * Restarts the polling loop, which reports state every 500 ms on Main even while paused or
     * stopped, until release cancels it.
     */
    private fun startPositionUpdates() {
        job?.cancel()
        job = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                exoPlayer?.let { notifyState(it.isPlaying, it.currentPosition, it.duration.coerceAtLeast(0)) }
                delay(500)
            }
        }
    }

    /**
     * The first call after construction or stop starts the service, and later calls only update
     * its title and playing flag.
     */
    private fun startOrUpdateNotification(isPlaying: Boolean) {
        mainHandler.post {
            val ctx = getAppContext()
            if (!notificationStarted) {
                notificationStarted = true
                PlaybackNotificationService.start(ctx, currentSongTitle, isPlaying, Strings.language)
            } else {
                PlaybackNotificationService.updateNotification(ctx, currentSongTitle, isPlaying, Strings.language)
            }
        }
    }

    override fun play(song: Song, queue: List<Song>, index: Int) {
        suppressNotificationUpdates = false
        pendingStartAfterReady = true
        currentQueue = queue
        // Example: index 7 with 5 songs becomes 4; with an empty queue it becomes 0, and the
        // passed song is used as the only item.
        queueIndex = index.coerceIn(0, queue.lastIndex.coerceAtLeast(0))
        val resolvedSong = currentQueue.getOrNull(queueIndex) ?: song
        currentSongTitle = resolvedSong.title
        val ctx = getAppContext()
        val player = getPlayer(ctx)
        setPlaybackWindow(player, queueIndex, song)
        // Preparing while paused defers the start to the STATE_READY handler, which plays because
        // pendingStartAfterReady is set.
        player.pause()
        player.prepare()
    }

    override fun playPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) player.pause() else player.play()
        }
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    override fun seekForward() {
        exoPlayer?.let { player ->
            // An unknown duration (C.TIME_UNSET) sets no cap.
            val pos = (player.currentPosition + 5000).coerceAtMost(player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
            player.seekTo(pos)
        }
    }

    override fun seekBackward() {
        exoPlayer?.let { player ->
            val pos = (player.currentPosition - 5000).coerceAtLeast(0)
            player.seekTo(pos)
        }
    }

    override fun seekTo(positionMs: Long) {
        exoPlayer?.let { player ->
            val target = positionMs.coerceIn(0L, player.duration.coerceAtLeast(0L))
            player.seekTo(target)
        }
    }

    override fun next() {
        val player = exoPlayer ?: return
        if (currentQueue.isEmpty()) return
        // At the last song, anything other than RepeatMode.All (including One) leaves the target
        // unchanged and the call does nothing.
        val target = when {
            queueIndex < currentQueue.lastIndex -> queueIndex + 1
            repeatMode == RepeatMode.All -> 0
            else -> queueIndex
        }
        if (target == queueIndex) return
        playQueueItemAt(player, target)
    }

    override fun previous() {
        val player = exoPlayer ?: return
        if (currentQueue.isEmpty()) return
        // More than 3 s into a song, previous restarts it instead of changing tracks; at the first
        // song without wrap-around it restarts too.
        if (player.currentPosition > 3000) {
            player.seekTo(0)
            return
        }
        val target = when {
            queueIndex > 0 -> queueIndex - 1
            repeatMode == RepeatMode.All -> currentQueue.lastIndex
            else -> queueIndex
        }
        if (target == queueIndex) {
            player.seekTo(0)
            return
        }
        playQueueItemAt(player, target)
    }

    override fun setSpeed(speed: Float) {
        exoPlayer?.setPlaybackSpeed(speed)
    }

    override fun cycleRepeatMode(): RepeatMode {
        // Cycles in the order Off, One, All, Off.
        repeatMode = when (repeatMode) {
            RepeatMode.Off -> RepeatMode.One
            RepeatMode.One -> RepeatMode.All
            RepeatMode.All -> RepeatMode.Off
        }
        applyRepeatModeToPlayer()
        return repeatMode
    }

    override fun setRepeatMode(mode: RepeatMode) {
        if (repeatMode == mode) return
        repeatMode = mode
        applyRepeatModeToPlayer()
    }

    private fun applyRepeatModeToPlayer() {
        val player = exoPlayer ?: return
        player.repeatMode = when (repeatMode) {
            RepeatMode.Off -> Player.REPEAT_MODE_OFF
            RepeatMode.One -> Player.REPEAT_MODE_ONE
            // The player holds only a window of the queue, so wrapping to the queue's first song is
            // done by the STATE_ENDED handler.
            RepeatMode.All -> Player.REPEAT_MODE_OFF
        }
    }

    override val currentPositionMs: Long get() = exoPlayer?.currentPosition ?: 0L
    /**
     * Reports 0 while the duration is unknown.
     */
    override val durationMs: Long get() = exoPlayer?.duration?.coerceAtLeast(0) ?: 0L

    /** للإشعار — عنوان الأغنية الحالية وحالة التشغيل */
    val notificationState: Pair<String, Boolean> get() = Pair(currentSongTitle, exoPlayer?.isPlaying ?: false)

    /** يعيد المشغل الحالي إن وُجد */
    internal fun currentPlayer(): ExoPlayer? = exoPlayer

    /**
     * Callers reach this only with a non-empty queue, since the clamp's upper bound would be -1
     * otherwise. Clearing pendingStartAfterReady and calling play directly starts playback without
     * waiting for READY, and onTrackChanged is posted even if the index is unchanged.
     */
    private fun playQueueItemAt(player: ExoPlayer, targetIndex: Int) {
        val safeIndex = targetIndex.coerceIn(0, currentQueue.lastIndex)
        queueIndex = safeIndex
        val song = currentQueue[safeIndex]
        currentSongTitle = song.title
        mainHandler.post { onTrackChanged(safeIndex) }
        suppressNotificationUpdates = false
        pendingStartAfterReady = false
        setPlaybackWindow(player, queueIndex, song)
        player.prepare()
        player.play()
    }

    /**
     * Example: index 0 of 10 gives [0,1] starting at item 0 with window start 0; index 4 gives
     * [3,4,5] starting at item 1 with window start 3; index 9 gives [8,9] starting at item 1 with
     * window start 8.
     */
    private fun setPlaybackWindow(
        player: ExoPlayer,
        index: Int,
        fallbackSong: Song,
        startPositionMs: Long = 0L
    ) {
        val current = currentQueue.getOrNull(index) ?: fallbackSong
        val previous = currentQueue.getOrNull(index - 1)
        val next = currentQueue.getOrNull(index + 1)
        val mediaItems = mutableListOf<MediaItem>()
        var startItemIndex = 0
        playbackWindowStartIndex = index
        if (previous != null) {
            mediaItems.add(previous.toMediaItem())
            startItemIndex = 1
            playbackWindowStartIndex = index - 1
        }
        mediaItems.add(current.toMediaItem())
        next?.let { mediaItems.add(it.toMediaItem()) }
        player.setMediaItems(mediaItems, startItemIndex, startPositionMs.coerceAtLeast(0L))
    }

    override fun stop() {
        // This is set before stopping the player so that the resulting isPlaying change skips the
        // notification update.
        suppressNotificationUpdates = true
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        notifyState(false, 0, 0)
        val ctx = getAppContext()
        PlaybackNotificationService.stop(ctx)
        notificationStarted = false
        // Emptying the queue makes later onMediaItemTransition calls return early; the player
        // itself and the polling loop are kept for reuse.
        currentQueue = emptyList()
        queueIndex = 0
        currentSongTitle = ""
    }

    override fun release() {
        // After this, a later play builds a fresh player through getPlayer, which also restarts
        // the polling loop.
        job?.cancel()
        exoPlayer?.release()
        exoPlayer = null
        instance = null
    }
}
