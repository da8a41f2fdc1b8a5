package asil.music.core.di

/** A mutable holder the HTTP client reads the latest token from. */
class AuthStoreSnapshot {
    /**
     * Starts empty, so requests made before a token is set carry an empty token.
     */
    var token: String = ""
}
