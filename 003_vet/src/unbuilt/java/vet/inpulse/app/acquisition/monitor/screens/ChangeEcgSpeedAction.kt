/*
 * Adapts the monitor view model into a one-argument callback that passes each EcgSpeed straight to
 * changeEcgSpeed, with no checks of its own.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.shared.models.EcgSpeed

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class ChangeEcgSpeedAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<EcgSpeed, Unit> {
    override fun invoke(speed: EcgSpeed) {
        viewModel.changeEcgSpeed(speed)
    }
}
