/*
 * A key selector that returns null for every song.
 */
package asil.music.ui.screens

import asil.music.core.model.MusicEntity

private object SongNoKey : Function1<MusicEntity, Nothing?> {
    override fun invoke(item: MusicEntity): Nothing? {
        return null
    }
}
