/*
 * Wraps an (index, line) key function as an index-only one by looking the line up in items.
 */
package asil.music.ui.player

import asil.music.data.LyricsLine

// Key function for the lyrics list
class LyricsItemKey(
    private val key: (Int, LyricsLine) -> Any,
    private val items: List<LyricsLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
