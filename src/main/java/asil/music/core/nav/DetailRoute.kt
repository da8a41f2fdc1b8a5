/*
 * Lists the detail destinations as fixed enum constants, including None.
 */
package asil.music.core.nav

enum class DetailRoute {
    None,
    Settings,
    Subscriptions,
    Support,
    Terms,
    Coaches,
    Instruments
}
