/*
 * Turns a stream of record lists, plus the set of active filters, into the breed choices for a
 * filter menu. The choices are recomputed whenever either flow emits. Only a species filter
 * narrows the records before their breeds are gathered.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem

internal fun Flow<List<RecordItem>>.availableBreeds(
    filters: Flow<Set<RecordFilter>>,
): Flow<List<PatientBreed?>> =
    combine(filters) { items, activeFilters ->
        val species = activeFilters.filterIsInstance<RecordFilter.BySpecies>().firstOrNull()?.species
        val scopedItems = if (species == null) {
            items
        } else {
            items.filter { item ->
                when (species) {
                    is PatientSpecies.FromDb -> {
                        val recordSpecies = item.species
                        // A FromDb selection matches on speciesId alone, so a record with a Custom
                        // species is always left out, and the Custom branch likewise matches only
                        // Custom species by name.
                        recordSpecies is PatientSpecies.FromDb &&
                            recordSpecies.speciesId == species.speciesId
                    }

                    is PatientSpecies.Custom -> {
                        val recordSpecies = item.species
                        recordSpecies is PatientSpecies.Custom &&
                            recordSpecies.name == species.name
                    }
                }
            }
        }
        // Breeds are deduplicated by database id or custom name, after a leading null entry.
        listOf<PatientBreed?>(null) + scopedItems
            .mapNotNull { it.breed }
            .distinctBy { breed ->
                when (breed) {
                    is PatientBreed.FromDb -> "db:${breed.breedId}"
                    is PatientBreed.Custom -> "custom:${breed.name}"
                }
            }
    }
