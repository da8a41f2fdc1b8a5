/*
 * Serializable video record; every field has a default, so input lacking a key still decodes.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoResponse(
    val id: Long = 0,
    val priority: Long = 0,
    val title: String = "",
    val description: String = "",
    val coverLink: String = "",
    val duration: String = "",
    val videoLink: String = ""
)
