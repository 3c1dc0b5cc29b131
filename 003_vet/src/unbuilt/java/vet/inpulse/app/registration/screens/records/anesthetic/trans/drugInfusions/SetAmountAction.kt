/*
 * Exposes setAmount as a two-argument function with bound-reference metadata. The signature string
 * stands for an Int index and a String amount.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

internal class SetAmountAction(
    receiver: MonitorDrugInfusionProfileViewModel,
) : ((Int, String) -> Unit), FunctionReferenceImpl(
    2,
    receiver,
    MonitorDrugInfusionProfileViewModel::class.java,
    "setAmount",
    "setAmount(ILjava/lang/String;)V",
    0,
) {
    /**
     * Passes the index and the raw amount text on unchanged, with no parsing or validation here.
     */
    override fun invoke(index: Int, amount: String) {
        (receiver as MonitorDrugInfusionProfileViewModel).setAmount(index, amount)
    }
}
