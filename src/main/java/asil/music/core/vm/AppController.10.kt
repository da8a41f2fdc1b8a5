/*
 * Reads the cached IP-geolocation fields from DataStore preferences into an IpGeoSummary, and
 * picks the app label for server logs from a device snapshot's platform, falling back to the
 * running platform.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.stringPreferencesKey
import com.evvaNor.DataStoreUtil
import com.taltetec.DeviceSnapshot
import com.taltetec.platformName
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppController(
    private val dataStoreUtil: DataStoreUtil
) {

    private suspend fun readCachedIpGeo(): IpGeoSummary? {
        // Each field is a separate one-shot read through first(), so the five values may come from
        // different preference snapshots if a write lands between them.
        val ip = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey("device.ctx.ip")] }.first().orDash()
        val country = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey("device.ctx.country")] }.first().orDash()
        val region = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey("device.ctx.region")] }.first().orDash()
        val city = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey("device.ctx.city")] }.first().orDash()
        val source = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey("device.ctx.source")] }.first().orDash()

        // Nothing cached for the location fields; the source alone is not worth reporting
        if (listOf(ip, country, region, city).all { it == "-" }) return null
        // The source is passed through as read, even when it is only "-".
        return IpGeoSummary(ip, country, region, city, source)
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device locale, so "iOS"
     * gives "ios-chakavak".
     */
    private fun appNameForServerLog(snapshot: DeviceSnapshot?): String {
        // The snapshot's platform wins; the running platform is the fallback
        when (snapshot?.platform.orEmpty().lowercase(Locale.ROOT)) {
            "android" -> return "android-chakavak"
            "ios" -> return "ios-chakavak"
        }
        // Reached for a null snapshot or an unrecognised platform; a null snapshot on an
        // unrecognised platform gives "chakavak".
        return when (platformName.lowercase(Locale.ROOT)) {
            "android" -> "android-chakavak"
            "ios" -> "ios-chakavak"
            else -> "chakavak"
        }
    }
}
