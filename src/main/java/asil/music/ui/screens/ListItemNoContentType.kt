package asil.music.ui.screens

/**
 * Always returns null, whatever item it is given, so every item gets the same content type.
 */
internal object ListItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
