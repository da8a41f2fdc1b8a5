/*
 * Builds an AndroidPlayerController from four callbacks and records it in a shared instance slot.
 * It also keeps the application context that playback code fetches later, and turns a Song into a
 * Media3 MediaItem.
 */
package asil.music.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import asil.music.data.Song

fun createPlayerController(
    onStateChange: (Boolean, Long, Long, Boolean) -> Unit,
    onTrackChanged: (Int) -> Unit,
    onPlaybackReady: () -> Unit = {},
    onPlaybackError: () -> Unit = {}
): PlayerController {
    val controller = AndroidPlayerController(onStateChange, onTrackChanged, onPlaybackReady, onPlaybackError)
    // The same object is stored and returned, so lookups through instance reach the controller the
    // caller holds.
    AndroidPlayerController.instance = controller
    return controller
}

private var appContext: Context? = null

fun setAppContext(context: Context) {
    // Storing the application context, not the passed one, keeps this top-level var from holding
    // an activity.
    appContext = context.applicationContext
}

fun getAppContext(): Context {
    // Throws IllegalStateException if setAppContext has not run first.
    return appContext ?: error("App context not set")
}

internal fun Song.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setUri(streamUrl)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
        .build()
