package asil.music.ui.screens

/**
 * Returns the key for the item at [index] by applying [key] to that item.
 */
internal class GridItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the index must come from the same list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
