/*
 * Turns a view model into a one-argument function value for places expecting (NibpMode) -> Unit.
 */
package vet.inpulse.app.acquisition.nibp.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.NibpMode

// Bound reference to NibpAcquisitionViewModel.changeNibpMode
internal class NibpModeChangeReference(
    receiver: NibpAcquisitionViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    NibpAcquisitionViewModel::class.java,
    "changeNibpMode",
    "changeNibpMode(Lvet/inpulse/app/shared/acquisition/data/NibpMode;)V",
    0,
), (NibpMode) -> Unit {
    /**
     * Casts the stored receiver back and forwards the mode unchanged.
     */
    override fun invoke(p0: NibpMode) {
        (receiver as NibpAcquisitionViewModel).changeNibpMode(p0)
    }
}
