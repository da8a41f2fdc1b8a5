/*
 * Writes one fixed string under one preference key into the MutablePreferences given to invoke.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private class CachedIpGeoCountryWrite(
    private val prefKey: Preferences.Key<String>,
    private val str: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Overwrites any value already under this key and leaves other keys untouched.
        preferences[prefKey] = str
    }
}
