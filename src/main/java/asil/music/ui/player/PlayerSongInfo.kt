/*
 * Holds a song's title, description and optional image URL for display.
 */
package asil.music.ui.player

data class PlayerSongInfo(
    val title: String,
    val description: String,
    val imageUrl: String?,
)
