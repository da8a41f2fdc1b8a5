/*
 * Suspend action that clears the playback session only when the app is off the main root route and
 * a song is still loaded. On the main route, or with a null currentSong, it does nothing. The job
 * holder is handed to clearPlaybackSession unchanged.
 */
package asil.music

import androidx.compose.runtime.MutableState
import asil.music.core.nav.RootRoute
import asil.music.core.vm.AppController
import asil.music.player.PlayerController
import asil.music.player.PlayerState
import kotlinx.coroutines.Job

class ClearStalePlaybackAction(
    private val controller: AppController,
    private val playerState: PlayerState,
    private val playerController: PlayerController,
    private var playbackStartJob: MutableState<Job?>
) {
    suspend operator fun invoke() {
    // Outside the main screen a loaded song must not keep its playback session
    if (controller.rootRoute != RootRoute.Main && playerState.currentSong != null) {
        clearPlaybackSession(playerState, playerController, playbackStartJob)
    }
    }
}
