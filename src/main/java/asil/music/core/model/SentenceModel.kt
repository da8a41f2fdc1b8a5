/*
 * Serializable record of one sentence's text and description pairs, start time, priority and music
 * id.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates absent fields; music then becomes -1.
 */
@Serializable
data class SentenceModel(
    val id: Long = 0L,
    val textFa: String? = "",
    val textEn: String? = "",
    val descriptionEn: String? = "",
    val descriptionFa: String? = "",
    val startTime: Long = 0,
    val priority: Int = 0,
    val music: Long = -1
)
