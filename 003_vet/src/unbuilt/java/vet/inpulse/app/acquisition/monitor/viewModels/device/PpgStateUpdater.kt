/*
 * Writes new PPG readings into the view model's ppgBoxState, turning SpO2, perfusion and pulse
 * into display strings and storing the status as given.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero
import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgStatus

class PpgStateUpdater(private val viewModel: MonitorAcquisitionDeviceViewModel) {
    suspend operator fun invoke(status: PpgStatus, spo2: Float, perfusion: Float, pulse: Int) {
        // update retries its lambda until the state flow's compare-and-set succeeds, so the lambda
        // may run more than once when updates race. copy keeps every field not listed here.
        viewModel.ppgBoxState
            .update {
                it.copy(
                    spO2String = spo2.formatAsStringOrDashIfNullOrZero(decimals = 0),
                    perfusionIndexString = perfusion.formatAsStringOrDashIfNullOrZero(symbol = "%"),
                    pulseRateString = pulse.formatAsStringOrDashIfNullOrZero(),
                    ppgStatus = status
                )
            }
    }
}
