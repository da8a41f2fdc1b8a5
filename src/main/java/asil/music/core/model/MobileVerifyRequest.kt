/*
 * Bundles a mobile number, SMS hash code and verification id into one serializable request, all
 * three required.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MobileVerifyRequest(
    val mobile: String,
    val smsHashCode: String,
    val verificationId: String
)
