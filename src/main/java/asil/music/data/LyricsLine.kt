package asil.music.data

/**
 * Single timed line of lyrics with optional English text and optional Persian/English descriptions.
 */
data class LyricsLine(
    val startMs: Long,
    val text: String,
    val textEn: String? = null,
    val descriptionFa: String? = null,
    val descriptionEn: String? = null
)
