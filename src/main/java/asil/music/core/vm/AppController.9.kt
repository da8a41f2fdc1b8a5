package asil.music.core.vm

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import asil.music.core.di.AppEndpoints
import com.evvaNor.DataStoreUtil
import com.taltetec.AppLogger
import com.taltetec.DeviceSnapshot
import java.util.Locale

/**
 * Five separate string preference keys hold the cached IP geolocation, one per field of
 * IpGeoSummary; storeCachedIpGeo writes to all of them.
 */
private const val IP_GEO_CACHE_IP_KEY = "device.ctx.ip"
private const val IP_GEO_CACHE_COUNTRY_KEY = "device.ctx.country"
private const val IP_GEO_CACHE_REGION_KEY = "device.ctx.region"
private const val IP_GEO_CACHE_CITY_KEY = "device.ctx.city"
private const val IP_GEO_CACHE_SOURCE_KEY = "device.ctx.source"
/**
 * The iUser decision is written under this key through writeSecure as the text "true" or "false".
 */
private const val IUSER_DATASTORE_KEY = "iuser"

class AppController(private val dataStoreUtil: DataStoreUtil) {

	/**
	 * iUser = true فقط وقتی:
	 * - Android: تاریخ/زمان خودکار فعال باشد و timezone شامل tehran باشد
	 * - iOS: IP ایرانی باشد (کشور/منطقه شامل iran یا شهر شامل tehran)،
	 *   یا زبان persian/farsi/fa باشد و timezone شامل tehran باشد
	 * سایر پلتفرم‌ها: false
	 *
	 * نتیجه در DataStore با کلید iuser ذخیره می‌شود؛
	 * endpointها با AppEndpoints.selectByIUser انتخاب می‌شوند.
	 */
	private suspend fun persistIUserFlag(
		snapshot: DeviceSnapshot?,
		ipGeo: IpGeoSummary,
		selectedLanguage: String,
	): Boolean {
		// A null snapshot turns platform and time zone into empty strings, so neither platform
		// check matches and the flag comes out false.
		val platform = (snapshot?.platform ?: "").lowercase(Locale.ROOT)
		val timeZone = (snapshot?.timeZoneId ?: "").lowercase(Locale.ROOT)
		val language = selectedLanguage.lowercase(Locale.ROOT)
		val country = ipGeo.country.lowercase(Locale.ROOT)
		val region = ipGeo.region.lowercase(Locale.ROOT)
		val city = ipGeo.city.lowercase(Locale.ROOT)
		val timeZoneLower = timeZone.lowercase(Locale.ROOT)
		val autoDateTime = isDateTimeFullyAutomatic()
		val isAndroid = platform.contains("android")
		val isIos = platform.contains("ios")
		// Only country and region are checked for "iran"; city is checked only for "tehran", so
		// "Iran" as a country or "Tehran" as a city is enough.
		val ipInIran = country.contains("iran") || region.contains("iran") || city.contains("tehran")
		// "fa" and "fa-IR" (lowered to "fa-ir") both match, as does any tag containing "persian"
		// or "farsi".
		val persianLanguage = language.contains("persian") ||
			language.contains("farsi") ||
			language == "fa" ||
			language.startsWith("fa-")
		val tehranTimeZone = timeZoneLower.contains("tehran")
		// Since && binds tighter than ||, an iOS device with language "fa" and zone "Asia/Tehran"
		// is flagged even if its IP country is elsewhere; Android ignores IP and language
		// entirely.
		val iUser = if (isAndroid) {
			autoDateTime && tehranTimeZone
		} else {
			isIos && (ipInIran || persianLanguage && tehranTimeZone)
		}
		val endpoints = AppEndpoints.selectByIUser(iUser)
		// The returned flag does not depend on whether this write succeeded; the outcome only
		// appears in the log.
		val stored: Boolean = dataStoreUtil.writeSecure(IUSER_DATASTORE_KEY, iUser.toString())
		AppLogger.i(
			"SplashFlow",
			"step=iuser_flag | value=$iUser | platform=${snapshot?.platform.orDash()} | auto_date_time=$autoDateTime" +
				" | timezone=${snapshot?.timeZoneId.orDash()} | selected_language=${selectedLanguage.ifBlank { "-" }}" +
				" | ip_country=${ipGeo.country} | ip_region=${ipGeo.region} | ip_city=${ipGeo.city}" +
				" | api_base=${endpoints.apiBase} | stored=$stored"
		)
		return iUser
	}

	private fun shouldRequireAuthGate(): Boolean = isIUser()

	/**
	 * Each field is saved in its own edit transaction, so a failure partway through leaves the
	 * earlier fields updated and the later ones unchanged.
	 */
	private suspend fun storeCachedIpGeo(summary: IpGeoSummary) {
		val ipKey = stringPreferencesKey(IP_GEO_CACHE_IP_KEY)
		dataStoreUtil.dataStore.edit { it[ipKey] = summary.ip }
		val countryKey = stringPreferencesKey(IP_GEO_CACHE_COUNTRY_KEY)
		dataStoreUtil.dataStore.edit { it[countryKey] = summary.country }
		val regionKey = stringPreferencesKey(IP_GEO_CACHE_REGION_KEY)
		dataStoreUtil.dataStore.edit { it[regionKey] = summary.region }
		val cityKey = stringPreferencesKey(IP_GEO_CACHE_CITY_KEY)
		dataStoreUtil.dataStore.edit { it[cityKey] = summary.city }
		val sourceKey = stringPreferencesKey(IP_GEO_CACHE_SOURCE_KEY)
		dataStoreUtil.dataStore.edit { it[sourceKey] = summary.source }
	}

}
