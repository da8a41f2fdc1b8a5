/*
 * Pairs a challenge word with its hint; equality compares both fields.
 */
package asil.music.ui.screens

internal data class ChallengeWordEntry(
    val word: String,
    val hint: String,
)
