/*
 * Feeds each PPG sample's ir and red values into the view model's chart. It tells the waveform
 * sync whenever the ir cursor wraps back, which ends a PPG screen.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.PpgAcquisitionData

internal class PpgWaveformCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<PpgAcquisitionData> {
    override suspend fun emit(ppgData: PpgAcquisitionData) {
        with(viewModel) {
            // The cursor is read before adding, so a wrap shows up as a smaller value afterwards.
            val screenResetCursor = ppgChartData.ir.data.cursor
            ppgChartData.addData(
                ppgData.ir,
                ppgData.red,
            )
            // The cursor moving back means the chart wrapped to the start of the screen
            if (ppgChartData.ir.data.cursor < screenResetCursor) {
                ecgPpgWaveformSync.endOfPpgScreenReached()
            }
        }
    }
}
