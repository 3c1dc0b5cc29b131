package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.TemperatureData

/**
 * A Flow wrapper that filters out TemperatureData instances where both t1 and t2 are null.
 */
internal class TemperatureFilterFlow(
    private val upstream: Flow<TemperatureData>
) : Flow<TemperatureData> {
    /**
     * The filter is applied per collection, so each collector gets its own wrapper and the
     * upstream is collected again each time.
     */
    override suspend fun collect(collector: FlowCollector<TemperatureData>) {
        upstream.collect(TemperatureFilterCollector(collector))
    }
}
