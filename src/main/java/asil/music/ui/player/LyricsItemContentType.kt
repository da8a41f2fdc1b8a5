/*
 * Gives every line a null content type, but items[index] is still read, so an out-of-range index
 * throws.
 */
package asil.music.ui.player

import asil.music.data.LyricsLine

// Content type function; items carry no content type
class LyricsItemContentType(
    private val items: List<LyricsLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
