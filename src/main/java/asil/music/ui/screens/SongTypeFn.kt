/*
 * Adapts a per-song content-type selector to an index lookup, and the result may be null.
 */
package asil.music.ui.screens

import asil.music.core.model.MusicEntity

private class SongTypeFn(
    private val contentType: (MusicEntity) -> Any?,
    private val items: List<MusicEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
