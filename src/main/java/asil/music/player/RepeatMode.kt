/*
 * Three repeat settings used by PlayerController and PlayerState.
 */
package asil.music.player

enum class RepeatMode { Off, One, All }
