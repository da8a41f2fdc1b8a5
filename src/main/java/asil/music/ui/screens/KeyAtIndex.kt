/*
 * Maps an index to the key function's result for items[index].
 */
package asil.music.ui.screens

class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
