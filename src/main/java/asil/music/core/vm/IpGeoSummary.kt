package asil.music.core.vm

/**
 * Holds five text fields for IP geolocation, with "-" for missing values.
 */
internal data class IpGeoSummary(
    val ip: String,
    val country: String,
    val region: String,
    val city: String,
    val source: String
)
