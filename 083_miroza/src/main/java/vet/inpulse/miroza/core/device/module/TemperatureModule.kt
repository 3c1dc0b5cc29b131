/*
 * Exposes temperature readings from an initializable device module as a Flow.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.data.TemperatureData

interface TemperatureModule : InitializableDeviceModule {
    fun temperatureStream(): Flow<TemperatureData>
}
