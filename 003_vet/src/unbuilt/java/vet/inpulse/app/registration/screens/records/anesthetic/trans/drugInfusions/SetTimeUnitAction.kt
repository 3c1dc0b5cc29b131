/*
 * Wraps setTimeUnit as a one-argument function of InfusionTimeUnit, carrying the arity, receiver,
 * owner class, name and JVM signature of a bound reference.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.core.models.model.InfusionTimeUnit

internal class SetTimeUnitAction(
    receiver: MonitorDrugInfusionProfileViewModel,
) : ((InfusionTimeUnit) -> Unit), FunctionReferenceImpl(
    1,
    receiver,
    MonitorDrugInfusionProfileViewModel::class.java,
    "setTimeUnit",
    "setTimeUnit(Lvet/inpulse/core/models/model/InfusionTimeUnit;)V",
    0,
) {
    /**
     * Unlike the amount and dosage unit actions, this takes no index, so the call does not point
     * at one indexed entry.
     */
    override fun invoke(timeUnit: InfusionTimeUnit) {
        (receiver as MonitorDrugInfusionProfileViewModel).setTimeUnit(timeUnit)
    }
}
