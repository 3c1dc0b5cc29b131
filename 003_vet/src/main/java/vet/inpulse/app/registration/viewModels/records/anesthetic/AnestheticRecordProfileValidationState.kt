/*
 * Singleton validation state whose isValid is always true, never reporting failure.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import vet.inpulse.app.shared.utils.ValidationState

object AnestheticRecordProfileValidationState : ValidationState {
    override val isValid: Boolean = true
}
