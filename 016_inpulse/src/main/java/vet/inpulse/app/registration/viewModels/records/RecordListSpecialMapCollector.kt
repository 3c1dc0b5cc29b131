/*
 * Adapts a collector of species options into a collector of record lists. Each incoming list is
 * mapped to its species choices and emitted in the same call, so downstream gets one option list
 * per record list.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem

// Species are deduplicated by database id or custom name, after a leading null entry.
internal fun speciesOptionsCollector(
    downstream: FlowCollector<List<PatientSpecies?>>,
): FlowCollector<List<RecordItem>> = object : FlowCollector<List<RecordItem>> {
    override suspend fun emit(value: List<RecordItem>) = downstream.emit(
        listOf<PatientSpecies?>(null) + value.mapNotNull {
            // Records without a species add nothing, so an empty record list yields a one-element
            // list holding null.
            it.species
        }.distinctBy { species ->
            when (species) {
                is PatientSpecies.FromDb -> "db:${species.speciesId}"
                is PatientSpecies.Custom -> "custom:${species.name}"
            }
        }
    )
}
