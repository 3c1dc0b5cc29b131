/*
 * Records which billing fields were found empty. isValid is true only when none are flagged, so
 * the default instance counts as valid.
 */
package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.ValidationState

data class OrgBillingFieldsValidationState(
    val nameEmpty: Boolean = false,
    val cpfCnpjEmpty: Boolean = false,
    val phoneEmpty: Boolean = false,
    val emailEmpty: Boolean = false,
    val addressEmpty: Boolean = false,
) : ValidationState {
    override val isValid: Boolean
        get() = !nameEmpty && !cpfCnpjEmpty && !phoneEmpty && !emailEmpty && !addressEmpty
}
