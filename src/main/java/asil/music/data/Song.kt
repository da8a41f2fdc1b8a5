package asil.music.data

/**
 * Song with plain lyrics and optional timed lyrics lines.
 */
data class Song(
    val id: String,
    val title: String,
    val streamUrl: String,
    val lyrics: String,
    val categoryId: String,
    val lyricsLines: List<LyricsLine>? = null
)
