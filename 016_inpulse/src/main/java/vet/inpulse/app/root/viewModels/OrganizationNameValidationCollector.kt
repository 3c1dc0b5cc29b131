/*
 * Turns each organization name it receives into a validation state and passes it straight to the
 * wrapped collector.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector

class OrganizationNameValidationCollector(
    private val collector: FlowCollector<CreateNewOrgValidationState>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // The serial-number flag keeps its false default, so isValid here depends only on whether
        // the name is blank.
        val validationState = CreateNewOrgValidationState(
            organizationNameIsEmpty = value.isBlank()
        )
        collector.emit(validationState)
    }
}
