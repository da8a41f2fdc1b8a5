/*
 * Wraps the top-level takeDeviceSnapshot call as an invokable object that returns a
 * DeviceSnapshot.
 */
package asil.music.core.vm

import com.taltetec.DeviceSnapshot
import com.taltetec.takeDeviceSnapshot

internal class TakeDeviceSnapshot { operator fun invoke(): DeviceSnapshot = takeDeviceSnapshot() }
