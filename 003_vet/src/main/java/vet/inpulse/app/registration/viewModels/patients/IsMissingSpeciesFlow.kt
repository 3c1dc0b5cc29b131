/*
 * Turns each optional species from the upstream flow into a flag that is true when no species is
 * chosen.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.PatientSpecies

internal class IsMissingSpeciesFlow(private val previous: Flow<PatientSpecies?>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        previous.collect {
            // Emits one flag per upstream value, in the same order.
            collector.emit(it == null)
        }
    }
}
