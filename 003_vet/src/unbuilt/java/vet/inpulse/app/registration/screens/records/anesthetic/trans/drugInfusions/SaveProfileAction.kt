/*
 * Packages the view model's save call as a function with no arguments, carrying the metadata that
 * a bound reference to save would hold.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

internal class SaveProfileAction(
    receiver: MonitorDrugInfusionProfileViewModel,
) : (() -> Unit), FunctionReferenceImpl(
    0,
    receiver,
    MonitorDrugInfusionProfileViewModel::class.java,
    "save",
    "save()V",
    0,
) {
    /**
     * Casts the stored receiver back to the view model before calling save.
     */
    override fun invoke() {
        (receiver as MonitorDrugInfusionProfileViewModel).save()
    }
}
