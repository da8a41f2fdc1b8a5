package asil.music.ui.screens

/**
 * Returns the key for the item at [index] by applying [key] to that item.
 */
internal class ListItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Non-null, as a lazy list's key function must be.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
