/*
 * Holds one serializable payment link, which may be null and defaults to an empty string when not
 * supplied.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkModel(
    val payLink: String? = ""
)
