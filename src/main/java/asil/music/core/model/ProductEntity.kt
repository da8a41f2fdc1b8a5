/*
 * A serializable product record that pairs Farsi and English text with a product type and a list
 * of detail entries.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so id and priority fall back to -1 and
 * the type to NONE.
 */
@Serializable
data class ProductEntity(
    val id: Long = -1,
    val titleFa: String = "",
    val titleEn: String? = "",
    val priority: Int = -1,
    val descriptionFa: String? = "",
    val descriptionEn: String? = "",
    val thumbnail: String? = "",
    val productType: ProductType = ProductType.NONE,
    val details: List<ProductDetails> = emptyList()
)
