/*
 * Allows submitting only when validation passes, the email is not flagged invalid and nothing is
 * loading.
 */
package vet.inpulse.app.root.viewModels

private fun canSubmitCheck(
    validation: OrgBillingFieldsValidationState,
    emailInvalid: Boolean,
    loading: Boolean,
): Boolean = validation.isValid && !emailInvalid && !loading
