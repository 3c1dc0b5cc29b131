/*
 * Emits whether the form differs from the stored patient, recomputing on every emission of the
 * combined flows; the first flow must carry the stored Patient or null, which falls back to an
 * empty patient.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import vet.inpulse.core.models.model.Patient

internal class HasChangesFlow(
    private val flows: Array<Flow<*>>,
    private val viewModel: PatientProfileViewModel
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        combine(*flows as Array<Flow<*>>) { arr ->
            val patient = arr[0] as Patient? ?: viewModel.createEmpty()
            val changed = viewModel.createEntityFromFields()
            hasChangesWithIgnoredFields(patient) != hasChangesWithIgnoredFields(changed)
        }.collect(collector)
    }
}
