package asil.music

/**
 * Returns a new instance on every call.
 */
fun getPlatform(): Platform = AndroidPlatform()
