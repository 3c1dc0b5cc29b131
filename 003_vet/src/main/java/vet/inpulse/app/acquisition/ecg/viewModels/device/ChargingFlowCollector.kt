/*
 * Converts each battery reading into a charging flag and passes it downstream; a null reading is
 * emitted as false rather than skipped.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.BatteryInfoModel

internal class ChargingFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<BatteryInfoModel?> {
    override suspend fun emit(value: BatteryInfoModel?) {
        collector.emit(value?.isCharging ?: false)
    }
}
