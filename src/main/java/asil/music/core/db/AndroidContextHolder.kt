package asil.music.core.db

import android.content.Context

/**
 * Application context for code that has no Context of its own (the database driver, the SMS helpers, Koin's
 * Application); MainActivity sets it before Koin starts.
 */
object AndroidContextHolder {
    private var appContext: Context? = null

    val context: Context
        get() = checkNotNull(appContext) { "AndroidContextHolder.setContext was not called" }

    fun setContext(context: Context) {
        appContext = context
    }
}
