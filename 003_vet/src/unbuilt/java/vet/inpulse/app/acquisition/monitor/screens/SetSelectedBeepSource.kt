/*
 * Wraps setSelectedBeepSource on a bound MonitorAcquisitionConfigurationViewModel as a
 * one-argument function value that a screen can pass as a callback.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.jvm.internal.FunctionReferenceImpl

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.core.acquisition.modules.BeepSource

private class SetSelectedBeepSource(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, MonitorAcquisitionConfigurationViewModel::class.java, "setSelectedBeepSource", "setSelectedBeepSource(Lvet/inpulse/core/acquisition/modules/BeepSource;)V", 0),
    Function1<BeepSource, Unit> {
    /**
     * Casts the stored receiver on every call, so a receiver that is not the view model fails at
     * call time.
     */
    override fun invoke(p0: BeepSource) {
        (this.receiver as MonitorAcquisitionConfigurationViewModel).setSelectedBeepSource(p0)
    }
}
