/*
 * Three error flags, each false by default, decide whether a drug infusion profile is valid.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.shared.utils.ValidationState

data class MonitorDrugInfusionProfileValidationState(
    val selectedDrugItemEmpty: Boolean = false,
    val hasEmptyAmount: Boolean = false,
    val finalTimeIsEarlierThanStartTime: Boolean = false,
) : ValidationState {
    /**
     * Set once when the object is built; the default instance is valid, and any true flag makes it
     * invalid.
     */
    override val isValid: Boolean =
        !selectedDrugItemEmpty && !hasEmptyAmount && !finalTimeIsEarlierThanStartTime
}
