/*
 * Replaces the view model's patient records state wholesale with the given list, discarding
 * whatever list it held before.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.RecordItem

internal class RecordsFromPatientUpdater(private val viewModel: PatientProfileViewModel) {
    suspend operator fun invoke(records: List<RecordItem>) {
        viewModel._recordsFromPatient.update { records }
    }
}
