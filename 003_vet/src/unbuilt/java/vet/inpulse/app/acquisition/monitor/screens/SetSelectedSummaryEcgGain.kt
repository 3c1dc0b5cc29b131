/*
 * Exposes setSelectedSummaryEcgGain of a bound view model as a Function1 over EcgGain, for use as
 * a selection callback.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.shared.models.EcgGain

private class SetSelectedSummaryEcgGain(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, MonitorAcquisitionConfigurationViewModel::class.java, "setSelectedSummaryEcgGain", "setSelectedSummaryEcgGain(Lvet/inpulse/shared/models/EcgGain;)V", 0),
    Function1<EcgGain, Unit> {
    /**
     * Forwards the gain unchanged after casting the receiver, which must be the view model or the
     * call fails.
     */
    override fun invoke(p0: EcgGain) {
        (this.receiver as MonitorAcquisitionConfigurationViewModel).setSelectedSummaryEcgGain(p0)
    }
}
