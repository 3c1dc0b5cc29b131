/*
 * Exposes the device's temperature readings as a hot StateFlow that starts collecting as soon as
 * the object is built and keeps the latest reading, holding TemperatureData.empty() until the
 * first one arrives.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.miroza.core.device.data.TemperatureData
import vet.inpulse.miroza.core.device.module.TemperatureModule

/**
 * Null channels stay null, so a reading of -2.5 becomes 0 while 3.1 passes unchanged.
 */
class TemperatureAcquisitionControllerModuleImpl(
    scope: CoroutineScope,
    device: TemperatureModule
) : TemperatureAcquisitionControllerModule {

    // Negative readings are clamped to zero
    override val temperatureSampleStream: StateFlow<TemperatureData> = device
        .temperatureStream()
        .map { data ->
            data.copy(
                t1 = data.t1?.coerceAtLeast(0f),
                t2 = data.t2?.coerceAtLeast(0f)
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, TemperatureData.empty())

}
