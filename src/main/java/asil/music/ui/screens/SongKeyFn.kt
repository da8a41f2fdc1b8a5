/*
 * Adapts a per-song key selector to an index, by looking up items[index].
 */
package asil.music.ui.screens

import asil.music.core.model.MusicEntity

private class SongKeyFn(
    private val key: (MusicEntity) -> Any,
    private val items: List<MusicEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
