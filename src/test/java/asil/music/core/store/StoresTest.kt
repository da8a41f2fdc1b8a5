/*
 * Writes through the DataStore-backed settings and auth stores over one preferences file in the
 * app's files dir, then reads through a second store instance to tell what reached the file from
 * what stayed in memory. Settings must round-trip; auth data must not persist when secure writes
 * fail.
 */
package asil.music.core.store

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import asil.music.settings.AppLanguage
import asil.music.settings.AppTheme
import com.evvaNor.DataStoreUtil
import com.evvaNor.config.DataStorePreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val dataStoreUtil = DataStoreUtil(
        DataStorePreferences.getDataStore {
            ApplicationProvider.getApplicationContext<Context>().filesDir.resolve("stores-test.preferences_pb").absolutePath
        }
    )

    @Test
    fun settingsRoundTripThroughDataStore() = runBlocking {
        val chosen = SettingsData(language = AppLanguage.Persian, fontScale = 1.3f, theme = AppTheme.Dark, keepScreenOn = false)
        DataStoreSettingsStore(dataStoreUtil).update(chosen)
        // A new store instance reads from the file, so equality shows the settings were written,
        // not just held by the first instance.
        assertEquals(chosen, DataStoreSettingsStore(dataStoreUtil).state.first())
    }

    /** Robolectric has no AndroidKeyStore: the secure write fails, so the auth data lives only in memory. */
    @Test
    fun authDataIsKeptInMemoryWhenTheKeystoreIsMissing() = runBlocking {
        val store = DataStoreAuthStore(dataStoreUtil)
        val data = AuthData(mobile = "09120000003", token = "t")
        store.update(data)
        assertEquals(data, store.state.first())
        // writeSecure returns false here, showing the secure path is unavailable.
        assertFalse(dataStoreUtil.writeSecure("token", "t"))
        // A new store over the same file starts from the default AuthData, so the update above was
        // never written.
        assertEquals(AuthData(), DataStoreAuthStore(dataStoreUtil).state.first())
    }
}
