/*
 * Effect cleanup that cancels any pending playback start job, skipped when the holder is null, and
 * then releases the player controller.
 */
package asil.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import asil.music.player.PlayerController
import kotlinx.coroutines.Job

internal class PlaybackStopDisposable(
    private val playerController: PlayerController,
    private var playbackStartJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        playbackStartJob.value?.cancel()
        playerController.release()
    }
}
