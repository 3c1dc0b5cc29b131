/*
 * Derives the form's three validation flags from the picked drug, the per-drug entries and the
 * time range.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import vet.inpulse.core.models.model.DrugItem

internal class ValidationStateCalculator {
    suspend operator fun invoke(
        drugItem: DrugItem?,
        drugsInfosList: List<DrugInfos>,
        startTime: Long?,
        finalTime: Long?
    ): MonitorDrugInfusionProfileValidationState {
        val drugMissing = drugItem == null
        // One entry with an empty amount sets the flag; an empty list gives false.
        val amountsInvalid = drugsInfosList.any { it.amount.isEmpty() }
        // If either time is missing, no check is made; start 100 and final 50 gives true, equal
        // times give false.
        val endTimeBeforeStart = finalTime != null && startTime != null && finalTime < startTime
        return MonitorDrugInfusionProfileValidationState(
            drugMissing,
            amountsInvalid,
            endTimeBeforeStart
        )
    }
}
