/*
 * Packages setSelectedSummaryEcgPpgSpeed of a bound view model as a Function1 over EcgSpeed, so a
 * screen can hand it to a speed picker.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.shared.models.EcgSpeed

private class SetSelectedSummaryEcgPpgSpeed(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, MonitorAcquisitionConfigurationViewModel::class.java, "setSelectedSummaryEcgPpgSpeed", "setSelectedSummaryEcgPpgSpeed(Lvet/inpulse/shared/models/EcgSpeed;)V", 0),
    Function1<EcgSpeed, Unit> {
    /**
     * Passes the EcgSpeed straight to the view model; the arity 1 given to the base class matches
     * this single parameter.
     */
    override fun invoke(p0: EcgSpeed) {
        (this.receiver as MonitorAcquisitionConfigurationViewModel).setSelectedSummaryEcgPpgSpeed(p0)
    }
}
