/*
 * Turns each serial number into a validation state flagged only for blankness; for example, "  "
 * gives serialNumberIsEmpty true.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector

class SerialNumberValidationCollector(
    private val collector: FlowCollector<CreateNewOrgValidationState>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val validationState = CreateNewOrgValidationState(
            serialNumberIsEmpty = value.isBlank()
        )
        collector.emit(validationState)
    }
}
