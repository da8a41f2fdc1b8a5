/*
 * Pairs an API base with a media base; AppEndpoints builds ir and com.
 */
package asil.music.core.di

data class EndpointPair(
    val apiBase: String,
    val mediaBase: String,
)
