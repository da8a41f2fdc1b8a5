/*
 * Serializable news item in which every field has a default, so decoding accepts missing keys and
 * id falls back to -1.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NewsEntity(
    val id: Long = -1L,
    val title: String? = null,
    val description: String? = null,
    val link: String? = null,
    val date: String? = null,
    val seen: Boolean? = null
)
