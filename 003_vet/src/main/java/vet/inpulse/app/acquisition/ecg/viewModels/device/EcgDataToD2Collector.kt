/*
 * Forwards only the D2 lead value of each EcgData sample to a wrapped Float collector.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgData

class EcgDataToD2Collector(private val downstream: FlowCollector<Float>) :
    FlowCollector<EcgData> {
    override suspend fun emit(value: EcgData) {
        return downstream.emit(value.leads.d2)
    }
}
