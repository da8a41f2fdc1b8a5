/*
 * Lists four challenge phases, with ordinals from Topics at 0 to Result at 3.
 */
package asil.music.ui.screens

internal enum class ChallengePhase {
    Topics,
    Words,
    Quiz,
    Result,
}
