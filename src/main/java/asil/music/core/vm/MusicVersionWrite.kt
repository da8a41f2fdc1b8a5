/*
 * Packs a single string write under one preferences key into a suspend function that an edit call
 * can run.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class MusicVersionWrite(
    private val prefKey: Preferences.Key<String>,
    private val str: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites the stored string under the key.
        preferences[prefKey] = str
    }
}
