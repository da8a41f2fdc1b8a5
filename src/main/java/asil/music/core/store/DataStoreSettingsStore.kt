/*
 * Keeps app settings as string preferences and exposes them as a flow of SettingsData. The state
 * flow combines five observed string preferences and parses each one, using the matching
 * SettingsData default when a key is absent or its text will not parse. update writes every field
 * back as text, and clear writes the defaults.
 */
package asil.music.core.store

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import asil.music.settings.AppTheme
import asil.music.settings.parseAppLanguage

import com.evvaNor.DataStoreUtil

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class DataStoreSettingsStore(private val dataStoreUtil: DataStoreUtil) : SettingsStore {
    override val state: Flow<SettingsData> =
        combine(
            dataStoreUtil.observeStringPreference("language"),
            dataStoreUtil.observeStringPreference("theme"),
            dataStoreUtil.observeStringPreference("fontScale"),
            dataStoreUtil.observeStringPreference("keepScreenOn"),
            dataStoreUtil.observeStringPreference("lyricFontSp"),
        ) { langRaw, themeRaw, scaleRaw, keepScreenRaw, lyricSizeRaw ->
            val d = SettingsData()
            val language = parseAppLanguage(langRaw) ?: d.language
            // AppTheme.valueOf throws on an unknown name; runCatching turns that into null, so the
            // default theme applies.
            val theme = themeRaw?.let { runCatching { AppTheme.valueOf(it) }.getOrNull() } ?: d.theme
            val fontScale = scaleRaw?.toFloatOrNull() ?: d.fontScale
            // Only a missing key uses the default; any stored text other than "true" in any case,
            // such as "yes", reads as false.
            val keepScreenOn = keepScreenRaw?.equals("true", ignoreCase = true) ?: d.keepScreenOn
            val lyricFontSp = lyricSizeRaw?.toFloatOrNull() ?: d.lyricFontSp

            SettingsData(
                language = language,
                fontScale = fontScale,
                theme = theme,
                keepScreenOn = keepScreenOn,
                lyricFontSp = lyricFontSp,
            )
        }


    /**
     * Each edit is a separate write, and combine emits on every change, so collectors of state may
     * see some fields updated and others not yet.
     */
    override suspend fun update(data: SettingsData) {
        dataStoreUtil.dataStore.edit { it[stringPreferencesKey("language")] = data.language.name }
        dataStoreUtil.dataStore.edit { it[stringPreferencesKey("theme")] = data.theme.name }
        dataStoreUtil.dataStore.edit { it[stringPreferencesKey("fontScale")] = data.fontScale.toString() }
        dataStoreUtil.dataStore.edit { it[stringPreferencesKey("keepScreenOn")] = data.keepScreenOn.toString() }
        dataStoreUtil.dataStore.edit { it[stringPreferencesKey("lyricFontSp")] = data.lyricFontSp.toString() }
    }

    /**
     * Writes default values rather than removing keys, so all five keys stay stored.
     */
    override suspend fun clear(){
        update(SettingsData())
    }
}
