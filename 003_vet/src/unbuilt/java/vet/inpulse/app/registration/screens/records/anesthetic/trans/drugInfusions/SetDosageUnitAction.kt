/*
 * Exposes setDosageUnit as a function of an index and a DrugDosageUnit, with arity 2 and the
 * owner, name and JVM signature that a bound reference would report.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.core.models.model.DrugDosageUnit

internal class SetDosageUnitAction(
    receiver: MonitorDrugInfusionProfileViewModel,
) : ((Int, DrugDosageUnit) -> Unit), FunctionReferenceImpl(
    2,
    receiver,
    MonitorDrugInfusionProfileViewModel::class.java,
    "setDosageUnit",
    "setDosageUnit(ILvet/inpulse/core/models/model/DrugDosageUnit;)V",
    0,
) {
    /**
     * The index and unit are passed through without any range check here.
     */
    override fun invoke(index: Int, unit: DrugDosageUnit) {
        (receiver as MonitorDrugInfusionProfileViewModel).setDosageUnit(index, unit)
    }
}
