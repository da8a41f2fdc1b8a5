package asil.music.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User entity matching the API response.
 */
@Serializable
data class UserResponse(
    @SerialName("avatar")
    val avatar: String = "",
    @SerialName("createdAt")
    val createdAt: String = "",
    @SerialName("fname")
    val fname: String = "",
    @SerialName("lname")
    val lname: String = "",
    @SerialName("mobile")
    val mobile: String = "",
    @SerialName("token")
    val token: String = "",
    @SerialName("updatedAt")
    val updatedAt: String = ""
)
