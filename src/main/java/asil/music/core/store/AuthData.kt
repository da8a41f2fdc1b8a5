/*
 * Immutable snapshot of auth and profile strings, each defaulting to empty.
 */
package asil.music.core.store

data class AuthData(
    val mobile: String = "",
    val token: String = "",
    val verificationId: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val avatar: String = "",
)
