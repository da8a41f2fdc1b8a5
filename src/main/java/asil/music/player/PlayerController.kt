/*
 * Defines the operations callers use to drive playback of a song queue: transport, seeking, speed
 * and repeat settings, position queries and teardown.
 */
package asil.music.player

import asil.music.data.Song

interface PlayerController {
    fun play(song: Song, queue: List<Song>, index: Int)
    fun playPause()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekForward()
    fun seekBackward()
    fun next()
    fun previous()
    fun setSpeed(speed: Float)
    fun setRepeatMode(mode: RepeatMode)
    fun cycleRepeatMode(): RepeatMode
    val currentPositionMs: Long
    val durationMs: Long
    fun stop()
    fun release()
}
