/*
 * Groups the device snapshot, resolved IP geolocation and the raw ipWho body.
 */
package asil.music.core.vm

import com.taltetec.DeviceSnapshot

internal data class DeviceContextResult(
    val snapshot: DeviceSnapshot?,
    val ipGeo: IpGeoSummary,
    val ipWhoRaw: String?
)
