package asil.music

/**
 * Supplies the platform name that Greeting shows.
 */
interface Platform {
    val name: String
}
