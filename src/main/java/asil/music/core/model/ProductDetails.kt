/*
 * Serializable value holding two optional texts, a file URL, priority, detail type and product id.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class ProductDetails(
    val id: Long = 0L,
    val textFa: String? = "",
    val textEn: String? = "",
    val fileUrl: String? = "",
    val priority: Int = -1,
    val detailType: DetailType = DetailType.NONE,
    val product: Long = -1L,
)
