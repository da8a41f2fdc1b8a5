/*
 * Describes one subscription plan as a kotlinx.serialization data class.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to it, while a nullable string becomes
 * null only on explicit null.
 */
@Serializable
data class SubscriptionResponse(
    val id: Long = 0,
    val titleFa: String? = "",
    val titleEn: String? = "",
    val priority: Int = 0,
    val days: Int = 0,
    val productId: String? = "",
    val finalPrice: Long = 0,
    val maxPrice: String? = "",
    val suggested: Boolean? = false,
    val callbackUrl: String? = null
)
