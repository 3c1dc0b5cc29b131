/*
 * Defines an acquisition module that holds alert settings and publishes an alert state, plus a
 * factory that builds one from the other acquisition controllers. The factory takes at most one
 * controller of each known kind and pulls its measurement streams. It passes those streams and the
 * scope to AlertAcquisitionControllerModuleImpl. A kind with no controller supplies an empty flow,
 * so the implementation receives every stream argument no matter which controllers exist.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.acquisition.modules.implementations.alerts.AlertAcquisitionControllerModuleImpl
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

interface AlertAcquisitionControllerModule: AcquisitionControllerModule {

    companion object {
        fun fromControllers(
            scope: CoroutineScope,
            controllers: List<AcquisitionControllerModule>,
        ): AlertAcquisitionControllerModule {
            // If the list holds several controllers of one kind, only the first in list order is
            // used and the rest are ignored.
            val hrv = controllers.filterIsInstance<HrvAcquisitionControllerModule>().firstOrNull()
            val ppg = controllers.filterIsInstance<PpgAcquisitionControllerModule>().firstOrNull()
            val nibp = controllers.filterIsInstance<NibpAcquisitionControllerModule>().firstOrNull()
            val temperature = controllers.filterIsInstance<TemperatureAcquisitionControllerModule>().firstOrNull()
            val capno = controllers.filterIsInstance<CapnoAcquisitionControllerModule>().firstOrNull()

            // Both heart-rate sources are unwrapped to their value, so the alert module sees plain
            // readings rather than the wrapper objects.
            val ecgHr = hrv?.ecgCardiacFrequencyStream?.map { it.value } ?: emptyFlow()
            val pulseHr = hrv?.ppgPulseFrequencyStream?.map { it.value } ?: emptyFlow()
            val spo2 = ppg?.spo2Stream ?: emptyFlow()
            // Only successful blood-pressure calculations are forwarded, so failed outputs never
            // reach alert checks.
            val nibpResults = nibp?.nibpResultStream?.filterIsInstance<NibpCalculatorOutput.Success>() ?: emptyFlow()
            val etc02 = capno?.etcO2 ?: emptyFlow()
            val inspCo2 = capno?.inspiredCO2 ?: emptyFlow()
            val respTime = capno?.respirationRate ?: emptyFlow()
            val lastBreath = capno?.lastBreathDetected ?: emptyFlow()
            val temp = temperature?.temperatureSampleStream ?: emptyFlow()

            return AlertAcquisitionControllerModuleImpl(
                scope,
                heartRateStream = ecgHr,
                ppgPulseStream = pulseHr,
                spo2Stream = spo2,
                nibpStream = nibpResults,
                etco2Stream = etc02,
                ico2Stream = inspCo2,
                respRateStream = respTime,
                lastBreathDetected = lastBreath,
                temperatureStream = temp
            )
        }
    }

    /**
     * Alert settings keyed by alert type; it is mutable so callers can replace the settings at any
     * time.
     */
    var alertConfig: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>

    val alertState: StateFlow<AcquisitionAlertState>
}
