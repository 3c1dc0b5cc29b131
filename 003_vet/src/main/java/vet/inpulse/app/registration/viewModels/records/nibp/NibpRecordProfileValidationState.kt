/*
 * Validation state for the record profile that always reports valid.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.app.shared.utils.ValidationState

object NibpRecordProfileValidationState : ValidationState {
    override val isValid: Boolean = true
}
