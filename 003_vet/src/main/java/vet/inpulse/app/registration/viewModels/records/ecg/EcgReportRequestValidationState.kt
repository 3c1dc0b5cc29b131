/*
 * Holds two patient checks for a report request. isValid is computed once, at construction, and is
 * true only when both flags are false.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.app.shared.utils.ValidationState

data class EcgReportRequestValidationState(
  val patientEmpty: Boolean = false,
  val patientHasNoSpecies: Boolean = false,
) : ValidationState {
  override val isValid: Boolean =
    !patientEmpty &&
      !patientHasNoSpecies
}
