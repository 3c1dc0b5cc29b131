/*
 * On every cancellation signal from the NIBP module, clears the view model's procedure and
 * controlling flags, resets the live waveform buffer and switches to the history chart; collection
 * suspends until the cancellation flow ends.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule

internal class ProcedureCancelWatcher(
    private val module: NibpAcquisitionControllerModule,
    private val viewModel: NibpAcquisitionViewModelImpl
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        module.onProcedureCancelled
            .collect {
                viewModel.isPerformingNibpProcedure().update { false }
                viewModel.isCurrentlyControlling.update { false }
                (viewModel.onlineNibpChartData.value as WaveformData.Dynamic).data.reset()
                viewModel.openHistoryChart()
            }
    }
}
