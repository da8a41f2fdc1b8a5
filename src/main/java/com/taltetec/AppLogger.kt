/*
 * Forwards messages to appLog at four severities after decorateLogMessage adds screen context.
 * Every method returns early when isAppDebugLoggingEnabled() is false, including for errors.
 */
package com.taltetec

/** Centralized app-owned logger. */
object AppLogger {
    private const val DEFAULT_TAG = "Chakavak"

    /**
     * Because tag has a default and comes first, callers who omit it must pass message by name.
     */
    fun d(tag: String = DEFAULT_TAG, message: String, screen: String? = null) {
        if (!isAppDebugLoggingEnabled()) return
        appLog(AppLogLevel.Debug, tag, decorateLogMessage(message, screen))
    }

    fun i(tag: String = DEFAULT_TAG, message: String, screen: String? = null) {
        if (!isAppDebugLoggingEnabled()) return
        appLog(AppLogLevel.Info, tag, decorateLogMessage(message, screen))
    }

    fun w(tag: String = DEFAULT_TAG, message: String, screen: String? = null) {
        if (!isAppDebugLoggingEnabled()) return
        appLog(AppLogLevel.Warn, tag, decorateLogMessage(message, screen))
    }

    fun e(
        tag: String = DEFAULT_TAG,
        message: String,
        error: Throwable? = null,
        screen: String? = null,
    ) {
        if (!isAppDebugLoggingEnabled()) return
        // Adds only the throwable's message, and only when it is not blank: IOException("timeout")
        // gives "msg | error=timeout".
        val errorSuffix = error?.message?.takeIf { it.isNotBlank() }?.let { " | error=$it" }.orEmpty()
        appLog(AppLogLevel.Error, tag, decorateLogMessage("$message$errorSuffix", screen))
    }
}
