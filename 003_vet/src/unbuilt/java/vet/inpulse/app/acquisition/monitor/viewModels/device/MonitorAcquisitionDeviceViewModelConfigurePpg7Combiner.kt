/*
 * Turns a PPG sample's infrared reading into a fraction of the current limits range and stores it
 * as the box state's ppgValue.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

internal class MonitorAcquisitionDeviceViewModelConfigurePpg7Combiner(
    private val model: MonitorAcquisitionDeviceViewModel
) {
    suspend operator fun invoke(
        limits: Pair<Float, Float>?,
        sample: PpgAcquisitionData
    ) {
        // No limits gives 0. With limits (100, 300) and ir 250, the result is (250 − 100) / 200 =
        // 0.75.
        val percent = if (limits == null) {
            0f
        } else {
            (sample.ir - limits.first) / (limits.second - limits.first)
        }

        model.ppgBoxState.update {
            // Readings outside the limits clamp to 0 or 1.
            it.copy(
                ppgValue = percent.coerceIn(0f, 1f)
            )
        }
    }
}
