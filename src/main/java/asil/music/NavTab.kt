package asil.music

/**
 * Rows is the start tab and the tab that back navigation returns to.
 */
internal enum class NavTab { Home, Rows, Listen, Challenge, Profile }
