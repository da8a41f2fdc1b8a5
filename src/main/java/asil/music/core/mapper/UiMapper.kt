/*
 * Turns a stored music entity into a playable Song. The audio path is resolved against the media
 * base URL using several path layouts. Lyric sentences are ordered by start time, then by
 * priority, and each gets display text from its first non-blank field. A sentence with no text at
 * all is dropped. The same filtered list fills both the joined lyrics string and the timed lyric
 * lines.
 */
package asil.music.core.mapper

import asil.music.core.model.MusicEntity
import asil.music.core.model.SentenceModel
import asil.music.core.model.localizedTitle
import asil.music.data.LyricsLine
import asil.music.data.Song
import asil.music.settings.AppLanguage

fun MusicEntity.toSong(
    baseMediaUrl: String,
    language: AppLanguage
): Song {

    val songAudioUrl = buildAudioUrl(
        baseMediaUrl = baseMediaUrl,
        path = audioFileLink
    )

    // Ties on startTime are broken by priority, so two sentences starting at 12 keep priority
    // order.
    val mappedSentences = sentences
        .sortedWith(
            compareBy(
                { it.startTime },
                { it.priority }
            )
        )
        .mapNotNull { sentence ->
            val farsi = sentence.textFa.orEmpty()
            val english = sentence.textEn.orEmpty()
            val descriptionFa = sentence.descriptionFa.orEmpty()
            val descriptionEn = sentence.descriptionEn.orEmpty()

            // Fallback order is Farsi, English, Farsi description, English description; with Farsi
            // blank and English "Hi", the text is "Hi".
            val defaultText = when {
                farsi.isNotBlank() -> farsi
                english.isNotBlank() -> english
                descriptionFa.isNotBlank() -> descriptionFa
                else -> descriptionEn
            }

            // Sentences where all four fields are blank are removed, so they appear in neither
            // lyrics nor lyricsLines.
            if (defaultText.isBlank()) {
                null
            } else {
                // startTime is treated as seconds: 12 becomes 12000 ms.
                LyricsLine(
                    startMs = sentence.startTime * 1_000L,
                    text = defaultText,
                    textEn = english.takeIf { it.isNotBlank() },
                    descriptionFa = descriptionFa.takeIf { it.isNotBlank() },
                    descriptionEn = descriptionEn.takeIf { it.isNotBlank() }
                )
            }
        }

    // lyrics joins the chosen texts with newlines in the same sorted order as lyricsLines.
    return Song(
        id = id.toString(),
        title = localizedTitle(language),
        streamUrl = songAudioUrl,
        lyrics = mappedSentences.joinToString("\n") { it.text },
        categoryId = parentId.toString(),
        lyricsLines = mappedSentences
    )
}

// Resolves a stored audio path against the media base URL; absolute http(s) links are returned as-is.
private fun buildAudioUrl(
    baseMediaUrl: String,
    path: String?
): String {

    // A missing or blank path gives an empty URL, not the bare base.
    if (path.isNullOrBlank()) return ""

    // Backslashes become slashes, so "asil\a.mp3" is handled like "asil/a.mp3".
    val normalizedPath = path
        .trim()
        .replace("\\", "/")

    if (
        normalizedPath.startsWith("http://") ||
        normalizedPath.startsWith("https://")
    ) {
        return normalizedPath
    }

    // Trimming both sides prevents double slashes when they are joined.
    val cleanBaseMediaUrl = baseMediaUrl.trimEnd('/')
    val cleanPath = normalizedPath.removePrefix("/")

    if (
        cleanBaseMediaUrl.contains(
            "media.example:8443/media"
        )
    ) {
        val mediaRelativePath = cleanPath.removePrefix("asil/")
        return "$cleanBaseMediaUrl/$mediaRelativePath"
    }

    // This captures the scheme and host (with port) only; it is blank when the base has no http(s)
    // scheme.
    val explicitOrigin = Regex("""^https?://[^/]+""")
        .find(cleanBaseMediaUrl)
        ?.value
        .orEmpty()

    return when {
        cleanPath.startsWith("media/") -> {
            val mediaOrigin = explicitOrigin.ifBlank { cleanBaseMediaUrl }
            "${mediaOrigin.trimEnd('/')}/$cleanPath"
        }

        cleanPath.startsWith("asil/") -> {
            "$cleanBaseMediaUrl/$cleanPath"
        }

        else -> {
            "$cleanBaseMediaUrl/asil/$cleanPath"
        }
    }
}
