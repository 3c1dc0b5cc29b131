/*
 * Holds the two validation flags for a monitor event form.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import vet.inpulse.app.shared.utils.ValidationState

data class MonitorEventProfileValidationState(
    val dateTimeIsEmpty: Boolean = false,
    val descriptionIsEmptyWhenEventTypeIsCustom: Boolean = false
): ValidationState {
    /**
     * This is true only when neither flag is set; copy() recomputes it.
     */
    override val isValid: Boolean = !dateTimeIsEmpty && !descriptionIsEmptyWhenEventTypeIsCustom
}
