/*
 * True when any one of the three flags is set, for example when only cep is true.
 */
package vet.inpulse.app.root.viewModels

private fun isLoadingCheck(
    asaas: Boolean,
    cep: Boolean,
    submitting: Boolean,
): Boolean = asaas || cep || submitting
