/*
 * Plays one audio clip from a URL several times in a row and reports playing and buffering changes
 * through two callbacks. playUrl tears down the current player and resets the repeat counters. It
 * then posts the building of a fresh ExoPlayer to a main-looper Handler. That player's listener
 * restarts the clip at each end until the count is reached. togglePause, stop, release and the
 * listener's reactions also run through that Handler, so they run in the order they were posted.
 */
package asil.music.player

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class QuestionClipPlayer(
    private val onPlayingChange: (Boolean) -> Unit,
    private val onBufferingChange: (Boolean) -> Unit
) {
    private var player: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * repeatTotal is the number of plays in all; repeatDone counts the plays that have started,
     * including the first.
     */
    private var repeatTotal = 3
    private var repeatDone = 0

    private fun post(block: () -> Unit) {
        mainHandler.post { block() }
    }

    fun playUrl(fullUrl: String, repeatCount: Int = 3) {
        stopInternal(releasePlayer = true)
        // A count of zero or below still plays once: playUrl(url, 0) sets repeatTotal to 1.
        repeatTotal = repeatCount.coerceAtLeast(1)
        // This is 1 because the first play starts after preparation, not from the ENDED branch.
        repeatDone = 1
        post {
            // A player set up by an earlier call whose block ran after this call's stopInternal.
            player?.release()
            onBufferingChange(true)
            val ctx = getAppContext()
            val p = ExoPlayer.Builder(ctx).build()
            p.setMediaItem(MediaItem.fromUri(fullUrl))
            p.prepare()
            p.playWhenReady = true
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING -> post { onBufferingChange(true) }
                        Player.STATE_READY -> post { onBufferingChange(false) }
                        Player.STATE_ENDED -> {
                            // Replay the clip from the start until it has played repeatTotal times
                            post {
                                // With repeatTotal 3, the first two ends raise repeatDone to 2 and
                                // then 3 and restart the clip. The third end reports stopped.
                                if (repeatDone < repeatTotal) {
                                    repeatDone++
                                    p.seekTo(0)
                                    p.playWhenReady = true
                                } else {
                                    onPlayingChange(false)
                                    onBufferingChange(false)
                                }
                            }
                        }
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    post { onPlayingChange(isPlaying) }
                }
            })
            // This is set only inside the posted block. A togglePause posted after playUrl runs
            // later and sees this player.
            player = p
        }
    }

    fun togglePause() {
        post {
            // Does nothing while no player has been built.
            player?.let { p ->
                if (p.isPlaying) p.pause() else p.play()
            }
        }
    }

    fun stop() {
        post { stopInternal(releasePlayer = true) }
    }

    fun release() {
        post { stopInternal(releasePlayer = true) }
    }

    /**
     * Stops the player and, when asked, releases and clears it. It then reports not playing and
     * not buffering, even if there was no player.
     */
    private fun stopInternal(releasePlayer: Boolean) {
        player?.let { p ->
            p.stop()
            if (releasePlayer) {
                p.release()
                player = null
            }
        }
        onPlayingChange(false)
        onBufferingChange(false)
    }
}
