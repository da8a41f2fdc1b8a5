package asil.music.player

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import asil.music.PlaybackNotificationService
import asil.music.TestBackend
import asil.music.data.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The player and the question clips on the stand-in server's WAV tones (4 s each), under Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val queue = listOf("shur-shajarian-1", "shur-karimi", "homayoun-karimi").mapIndexed { i, name ->
        Song(id = "$i", title = "Song $i", streamUrl = "${TestBackend.baseUrl}/media/audio/$name.wav", lyrics = "", categoryId = "1")
    }
    private var playing = false
    private var positionMs = 0L
    private var durationMs = 0L
    private var track = -1
    private lateinit var controller: AndroidPlayerController

    @Before
    fun setUp() {
        setAppContext(app)
        controller = createPlayerController(
            onStateChange = { isPlaying, pos, dur, _ -> playing = isPlaying; positionMs = pos; durationMs = dur },
            onTrackChanged = { track = it },
        ) as AndroidPlayerController
    }

    @After
    fun tearDown() = controller.release()

    /** Advances the fake clock in small steps until the condition holds, within a real-time deadline. */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    private fun playAt(index: Int) {
        controller.play(queue[index], queue, index)
        // The fake AudioTrack takes a whole file at once; without the audio renderer the position follows the clock.
        val player = controller.currentPlayer()!!
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        idleUntil("song $index playing") { playing && controller.notificationState == ("Song $index" to true) }
    }

    @Test
    fun queueMovesWithNextPreviousAndRepeatModes() {
        playAt(0)
        controller.next()
        idleUntil("next song") { track == 1 && playing }
        // Within the first 3 s previous goes back a song.
        controller.previous()
        idleUntil("previous song") { track == 0 && playing }
        // RepeatMode.All wraps both ways.
        controller.setRepeatMode(RepeatMode.All)
        controller.previous()
        idleUntil("wrap to last") { track == 2 && playing }
        controller.next()
        idleUntil("wrap to first") { track == 0 && playing }
        // The last song ending on its own also wraps to the first.
        playAt(2)
        track = -1
        controller.seekTo(3_500)
        idleUntil("end of the last song") { track != -1 }
        assertEquals(0, track)
        // RepeatMode.Off: next does nothing on the last song, which then ends and stays at its end.
        controller.setRepeatMode(RepeatMode.Off)
        playAt(2)
        controller.next()
        idleUntil("end of last song") { !playing && durationMs > 0 && positionMs == durationMs }
        assertEquals("Song 2" to false, controller.notificationState)
    }

    @Test
    fun seekingAndRepeatOne() {
        playAt(1)
        controller.seekTo(3_500)
        assertTrue(controller.currentPositionMs >= 3_500)
        // Past 3 s previous restarts the song instead of going back.
        controller.previous()
        assertTrue(controller.currentPositionMs < 1_000)
        controller.seekBackward()
        assertEquals(0L, controller.currentPositionMs)
        assertEquals(RepeatMode.One, controller.cycleRepeatMode())
        controller.seekForward()
        idleUntil("repeat of the song") { playing && controller.currentPositionMs in 1..1_000 }
        assertEquals("Song 1" to true, controller.notificationState)
    }

    @Test
    fun notificationIsPostedWhilePlayingAndRemovedOnStop() {
        playAt(0)
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackNotificationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(PlaybackNotificationService::class.java, started).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil("notification") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Song 0"))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        controller.stop()
        assertEquals(PlaybackNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(playing)
    }

    @Test
    fun questionClipPlaysTheAskedNumberOfTimes() {
        val passes = mutableListOf<Boolean>()
        var buffering = true
        val clip = QuestionClipPlayer(onPlayingChange = { passes += it }, onBufferingChange = { buffering = it })
        // A second call before the first one's setup has run replaces that clip.
        clip.playUrl(queue[1].streamUrl, repeatCount = 2)
        clip.playUrl(queue[0].streamUrl, repeatCount = 2)
        idleUntil("two passes") { passes.count { it } == 2 && !passes.last() && !buffering }
        // One player at a time: a pass never starts while another is playing.
        assertFalse(passes.zipWithNext().any { (previous, next) -> previous && next })
        // Nothing plays after the asked count.
        repeat(300) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        assertEquals(2, passes.count { it })
        clip.release()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
