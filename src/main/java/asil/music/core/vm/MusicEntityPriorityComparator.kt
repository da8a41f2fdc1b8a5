/*
 * Orders MusicEntity by ascending priority through compareValues, so 2 sorts before 5.
 */
package asil.music.core.vm

import asil.music.core.model.MusicEntity

import java.util.Comparator

class MusicEntityPriorityComparator : Comparator<MusicEntity> {
    override fun compare(a: MusicEntity, b: MusicEntity) = compareValues(a.priority, b.priority)
}
