/*
 * Turns an EcgData flow into a Float flow of D2 values: each collect call collects upstream afresh
 * through a new EcgDataToD2Collector.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData

class EcgDataToD2Flow(private val upstream: Flow<EcgData>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) =
        upstream.collect(EcgDataToD2Collector(collector))
}
