/*
 * Adapts an item-based content-type lambda to an index-based one by looking up items[index].
 */
package asil.music.ui.screens

class ChallengeTopicPickerContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
