/*
 * Holds a decoded payment check result: active flag, day count, expiry dates, price and order
 * identifiers.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the payload decode without error.
 */
@Serializable
data class CheckPaymentResponse(
    val id: Int? = 0,
    val active: Boolean? = null,
    val days: Int = 0,
    val expireDate: String? = null,
    val expireDatePersian: String? = null,
    val finalPrice: Long? = null,
    val mobile: String? = null,
    val orderId: String? = null,
    val productId: String? = null,
    val trackId: Long? = null,
    val updatedAt: String? = null
)
