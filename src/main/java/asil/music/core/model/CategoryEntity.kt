/*
 * Serializable category with bilingual titles and descriptions; id and priority default to -1 when
 * absent.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryEntity(
    val id: Long = -1,
    val titleEn: String = "",
    val titleFa: String = "",
    val descriptionEn: String = "",
    val descriptionFa: String = "",
    val priority: Int = -1,
    val isMain: Boolean = false
)
