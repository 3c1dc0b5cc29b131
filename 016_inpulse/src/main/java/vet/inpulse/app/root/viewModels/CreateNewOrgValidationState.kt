/*
 * Two emptiness flags for the new-organization form; valid only when neither is set.
 */
package vet.inpulse.app.root.viewModels

data class CreateNewOrgValidationState(
    val serialNumberIsEmpty: Boolean = false,
    val organizationNameIsEmpty: Boolean = false
) {
    fun isValid() =
        !serialNumberIsEmpty && !organizationNameIsEmpty
}
