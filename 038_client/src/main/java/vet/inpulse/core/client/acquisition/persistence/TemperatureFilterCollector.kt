package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.TemperatureData

/**
 * A FlowCollector wrapper that filters out TemperatureData instances where both t1 and t2 are null.
 */
internal class TemperatureFilterCollector(
    private val downstream: FlowCollector<TemperatureData>
) : FlowCollector<TemperatureData> {
    override suspend fun emit(value: TemperatureData) {
        // A reading is forwarded when at least one channel is present, so a reading with only t2
        // still passes.
        if (value.t1 != null || value.t2 != null) {
            downstream.emit(value)
        }
    }
}
