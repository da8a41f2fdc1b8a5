/*
 * Item function that returns null for every item, ignoring its argument.
 */
package asil.music.ui.screens

object NullItemFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
