package asil.music.ui.screens

/**
 * Always returns null, whatever it is given, so callers get no key from it.
 */
internal object GridItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? {
        return null
    }
}
