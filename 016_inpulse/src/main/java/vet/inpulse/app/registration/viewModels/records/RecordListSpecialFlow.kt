/*
 * Wraps the record-list flow so that each collection runs the upstream flow and passes every list
 * through speciesOptionsCollector, which emits the species choices downstream.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem

internal fun Flow<List<RecordItem>>.speciesOptions(): Flow<List<PatientSpecies?>> =
    object : Flow<List<PatientSpecies?>> {
        override suspend fun collect(collector: FlowCollector<List<PatientSpecies?>>) {
            this@speciesOptions.collect(speciesOptionsCollector(collector))
        }
    }
