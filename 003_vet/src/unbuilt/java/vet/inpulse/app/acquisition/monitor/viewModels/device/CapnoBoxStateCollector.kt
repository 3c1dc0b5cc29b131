/*
 * Feeds the capnography module's connection state, CO2 readings, respiration rate and device state
 * through combineAndCollect into CapnoBoxStateUpdater, which writes the model's capno box state.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule

internal class CapnoBoxStateCollector(
    private val module: CapnoAcquisitionControllerModule,
    private val model: MonitorAcquisitionDeviceViewModel,
) {
    suspend fun collect() {
        try {
            module.capnoConnectionState.combineAndCollect(
                module.etcO2,
                module.inspiredCO2,
                module.respirationRate,
                module.state,
                CapnoBoxStateUpdater(model)::update,
            )
        } finally {
            // Runs on normal completion, failure or cancellation, so the box is reset to its empty
            // state instead of keeping the last readings.
            model.capnoBoxState.update { CapnoBoxState.empty() }
        }
    }
}
