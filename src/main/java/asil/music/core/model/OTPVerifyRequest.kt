/*
 * Serializable OTP payload; none of its three fields has a default, so decoding requires each one.
 */
package asil.music.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OTPVerifyRequest(
    val mobile: String,
    val otp: String,
    val verificationId: String
)
