/*
 * Gives a list index its content type by applying contentType to that item.
 */
package asil.music.ui.screens

internal class ListItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
