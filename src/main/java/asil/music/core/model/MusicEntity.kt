/*
 * Holds one serializable music item: ids, a priority, English and Farsi text, optional media
 * links, author, type and sentences, with -1, empty or NONE defaults for absent values.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding succeeds when any field is missing from the
 * input; the descriptions default to an empty string but also accept null.
 */
@Serializable
data class MusicEntity(
    val id: Long = -1,
    val parentId: Long = -1,
    val priority: Int = -1,

    val titleEn: String = "",
    val titleFa: String = "",
    val descriptionFa: String? = "",
    val descriptionEn: String? = "",

    val thumbnailLink:String? = null,
    val audioFileLink: String? = null,
    val videoFileLink: String? = null,
    val noteFileLink: String? = null,

    val isVideo: Boolean = false,

    val author: AuthorName = AuthorName.NONE,
    val musicType: MusicType = MusicType.NONE,
    val sentences : List<SentenceModel> = emptyList()
)
