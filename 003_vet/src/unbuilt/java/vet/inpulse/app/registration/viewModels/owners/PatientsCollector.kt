/*
 * Collector that writes each received patient list into the view model's _patients state,
 * replacing the previous list.
 */
package vet.inpulse.app.registration.viewModels.owners

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.core.models.model.PatientItem

class PatientsCollector(private val viewModel: OwnerProfileViewModel) :
    FlowCollector<List<PatientItem>> {
    override suspend fun emit(value: List<PatientItem>) {
        viewModel._patients.update { value }
    }
}
