/*
 * Buffers PPG samples until the shared buffer holds size of them. It then publishes the lowest and
 * highest ir values as the view model's chart limits.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

class PpgChartLimitsBatchCollector(
    private val buffer: ArrayList<PpgAcquisitionData>,
    private val size: Int,
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<PpgAcquisitionData> {
    override suspend fun emit(value: PpgAcquisitionData) {
        buffer.add(value)
        if (buffer.size >= size) {
            val min = buffer.minOf {
                it.ir
            }
            val max = buffer.maxOf {
                it.ir
            }
            viewModel.ppgChartLimits.update { _ ->
                min to max
            }
            // Clearing starts a fresh batch, so the limits follow only the latest window of
            // samples.
            buffer.clear()
        }
    }
}
