/*
 * Adds each capnography sample to the model's chart buffer and uses a shared counter to
 * periodically set the model's chart axis maximum from the buffered data.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CapnoChartCollector(
    private val model: MonitorAcquisitionDeviceViewModel,
    private val counter: Ref.IntRef,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model.capnoChartData.data.addData(value)

        // Periodically rescale the axis to the data maximum, rounded up to a multiple of 10
        if (counter.element++ > 100) {
            counter.element = 0
            (model.capnoChartData.data.storage.maxOrNull() ?: 0f)
                .let { (ceil(it / 10) * 10).coerceIn(30f, 60f) }
                .let { model.capnoMaxAxis.update { _ -> it } }
        }
    }
}
