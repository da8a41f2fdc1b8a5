package asil.music.core.di

object AppEndpoints {

    val ir = EndpointPair(
        apiBase = "https://primary.example",
        mediaBase = "https://primary.example/media/library",
    )

    val com = EndpointPair(
        apiBase = "https://secondary.example:8443/",
        mediaBase = "https://secondary.example:8443/media",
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
