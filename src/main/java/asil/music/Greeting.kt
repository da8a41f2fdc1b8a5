/*
 * Builds a greeting string from the name of the current platform.
 */
package asil.music

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
