/*
 * Exposes the current temperature reading as a StateFlow, extending the base acquisition module
 * contract.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.TemperatureData

interface TemperatureAcquisitionControllerModule : AcquisitionControllerModule {
    val temperatureSampleStream: StateFlow<TemperatureData>
}
