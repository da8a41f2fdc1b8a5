/*
 * Holds one payment request's plan details, prices and app return URL as a kotlinx-serializable
 * value whose property names serve as keys.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * finalPrice is encoded as a number and maxPrice as a string, because their declared types differ.
 */
@Serializable
data class PaymentRequestBody(
    val id: Long,
    val titleFa: String,
    val titleEn: String,
    val priority: Int,
    val days: Int,
    val productId: String,
    val finalPrice: Long,
    val maxPrice: String,
    val suggested: Boolean,
    val appReturnUrl: String,
)
