package asil.music

/**
 * Rows is the start tab and the tab that back navigation returns to.
 */
enum class NavTab { Home, Rows, Listen, Challenge, Profile }
