/*
 * Holds a serializable version record with an id, title, version number, links and force flag.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any field is missing from input.
 */
@Serializable
data class VersionEntity(
    val id: Long = -1L,
    val title: String = "",
    val link: String? = null,
    val version: Int = -1,
    val googleMarketLink: String? = null,
    val directLink: String? = null,
    val force: Boolean? = null
)
