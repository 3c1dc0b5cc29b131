/*
 * Turns setSelectedSummaryCapnoSpeed on a bound view model into a Function1 taking a CapnoSpeed,
 * ready to pass as a selection callback.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed

private class SetSelectedSummaryCapnoSpeed(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, MonitorAcquisitionConfigurationViewModel::class.java, "setSelectedSummaryCapnoSpeed", "setSelectedSummaryCapnoSpeed(Lvet/inpulse/app/shared/acquisition/data/CapnoSpeed;)V", 0),
    Function1<CapnoSpeed, Unit> {
    /**
     * Forwards the chosen speed unchanged; the view model method's name and JVM signature given to
     * the base class identify this reference.
     */
    override fun invoke(p0: CapnoSpeed) {
        (this.receiver as MonitorAcquisitionConfigurationViewModel).setSelectedSummaryCapnoSpeed(p0)
    }
}
