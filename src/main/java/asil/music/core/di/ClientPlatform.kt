/*
 * Names the two client platforms; AppEndpoints.resolve maps Ios to com, Android to ir.
 */
package asil.music.core.di

enum class ClientPlatform {
    Android,
    Ios,
}
