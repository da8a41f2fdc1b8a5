/*
 * Compares songs only by priority; equal priorities return 0, so stable sorts keep input order.
 */
package asil.music.core.vm

import asil.music.core.model.MusicEntity

/** Orders songs by ascending priority. */
class RebuildSongsByCategoryComparator : Comparator<MusicEntity> {
    override fun compare(a: MusicEntity, b: MusicEntity): Int = compareValues(a.priority, b.priority)
}
