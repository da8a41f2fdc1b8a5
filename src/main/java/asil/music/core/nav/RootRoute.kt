/*
 * Lists the three top-level destinations as fixed enum constants.
 */
package asil.music.core.nav

enum class RootRoute {
    Splash,
    Auth,
    Main
}
