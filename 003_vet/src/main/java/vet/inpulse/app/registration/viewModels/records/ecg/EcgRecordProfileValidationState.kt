/*
 * Provides one shared ValidationState object whose isValid check always passes.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.app.shared.utils.ValidationState

object EcgRecordProfileValidationState: ValidationState {
    override val isValid: Boolean = true
}
