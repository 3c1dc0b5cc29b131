/*
 * Publishes the lowest and highest infrared value in the buffered PPG samples as the view model's
 * chart limits pair.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

internal class PpgChartLimitsCompletionFlush(
    private val buffer: ArrayList<PpgAcquisitionData>,
    private val model: MonitorAcquisitionDeviceViewModel
) {
    suspend operator fun invoke() {
        // The buffer must be non-empty, because minOf and maxOf throw on an empty collection.
        val min = buffer.minOf { it.ir }
        val max = buffer.maxOf { it.ir }

        model.ppgChartLimits.update { Pair(min, max) }
    }
}
