/*
 * Wraps setIsContinuous as a one-argument Boolean function with bound-reference metadata. The Z in
 * the signature is the JVM boolean.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

internal class SetIsContinuousAction(
    receiver: MonitorDrugInfusionProfileViewModel,
) : ((Boolean) -> Unit), FunctionReferenceImpl(
    1,
    receiver,
    MonitorDrugInfusionProfileViewModel::class.java,
    "setIsContinuous",
    "setIsContinuous(Z)V",
    0,
) {
    /**
     * Passes the flag straight to the view model.
     */
    override fun invoke(isContinuous: Boolean) {
        (receiver as MonitorDrugInfusionProfileViewModel).setIsContinuous(isContinuous)
    }
}
