/*
 * Adapts the monitor view model into a one-argument callback that forwards each chosen EcgGain
 * unchanged to changeEcgGain, doing no checks itself.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.shared.models.EcgGain

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class ChangeEcgGainAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<EcgGain, Unit> {
    override fun invoke(gain: EcgGain) {
        viewModel.changeEcgGain(gain)
    }
}
