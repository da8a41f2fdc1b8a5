/*
 * Plays a short acknowledgement or rejection tone through a single lazily created ToneGenerator on
 * the music stream, swallowing any failure, including one while creating the generator on first
 * use.
 */
package asil.music.platform

import android.media.AudioManager
import android.media.ToneGenerator

private val feedbackToneGenerator by lazy {
    ToneGenerator(AudioManager.STREAM_MUSIC, 35)
}

fun playResultDing(success: Boolean) {
    try {
        val tone = if (success) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK
        val durationMs = if (success) 95 else 120
        feedbackToneGenerator.startTone(tone, durationMs)
    } catch (_: Throwable) { /* tone playback failures are ignored */ }
}
