/*
 * Holds the session id and current screen name as shared state, changeable only through
 * beginSession and setScreen.
 */
package com.taltetec

/** Context fields injected into app-owned logs. */
object AppLogContext {
    private const val UNKNOWN_SCREEN = "Unknown"

    var sessionId: String = randomUUIDStr()
        private set

    var screen: String = UNKNOWN_SCREEN
        private set

    fun beginSession(sessionId: String = randomUUIDStr()) {
        this.sessionId = sessionId.ifBlank { randomUUIDStr() }
    }

    fun setScreen(screen: String?) {
        // Null or blank names fall back to Unknown, and other names are stored trimmed, so "  Home
        // " becomes "Home".
        this.screen = screen?.trim().takeIf { !it.isNullOrBlank() } ?: UNKNOWN_SCREEN
    }
}
