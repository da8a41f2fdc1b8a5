package asil.music.core.di

object AppEndpoints {

    /**
     * The one run setting: the JVM system property `chakavak.server` (e.g. http://127.0.0.1:18080), set by the
     * tests and the start command, points both pairs at the stand-in server. Unset, the addresses below stay.
     */
    val server: String? = System.getProperty("chakavak.server")

    val ir = EndpointPair(
        apiBase = server ?: "https://primary.example",
        mediaBase = server?.let { "$it/media/library" } ?: "https://primary.example/media/library",
    )

    val com = EndpointPair(
        apiBase = server?.let { "$it/" } ?: "https://secondary.example:8443/",
        mediaBase = server?.let { "$it/media" } ?: "https://secondary.example:8443/media",
    )

    // Endpoint chosen by the last selectByIUser call.
    private var active = com

    /**
     * Mutates shared state: later current() calls, and every request base URL, follow this choice.
     */
    fun selectByIUser(iUser: Boolean): EndpointPair {
        active = if (iUser) ir else com
        return active
    }

    fun current(): EndpointPair = active

    /**
     * Pure lookup by platform; unlike selectByIUser it never changes the active pair.
     */
    fun resolve(platform: ClientPlatform): EndpointPair {
        return when (platform) {
            ClientPlatform.Ios -> com
            ClientPlatform.Android -> ir
        }
    }
}
