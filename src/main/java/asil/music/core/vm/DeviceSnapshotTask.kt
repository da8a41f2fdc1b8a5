/*
 * Wraps takeDeviceSnapshot so invoke() returns its DeviceSnapshot unchanged.
 */
package asil.music.core.vm

import com.taltetec.DeviceSnapshot
import com.taltetec.takeDeviceSnapshot

internal class DeviceSnapshotTask {
    suspend operator fun invoke(): DeviceSnapshot = takeDeviceSnapshot()
}
