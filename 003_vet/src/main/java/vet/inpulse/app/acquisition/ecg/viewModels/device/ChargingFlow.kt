/*
 * Turns a nullable battery-info stream into charging flags: each collect subscribes to the source
 * and converts every value through ChargingFlowCollector.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.BatteryInfoModel

internal class ChargingFlow(
    private val source: Flow<BatteryInfoModel?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ChargingFlowCollector(collector))
    }
}
