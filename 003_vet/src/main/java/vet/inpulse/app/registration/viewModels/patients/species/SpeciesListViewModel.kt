/*
 * Builds the filtered, sorted species list for the screen. The adapter wraps the database load in
 * a single-value flow, keeps species whose localized name contains the filter text, and sorts them
 * by localized name. A second sort moves the known species to the front by id. Loading and
 * computation use the io and computation dispatchers.
 */
package vet.inpulse.app.registration.viewModels.patients.species

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.containsNormalized

class SpeciesListViewModel : BaseListViewModel<Int, Species, String, BaseSorter.Name, Unit>(), KoinComponent {

    /**
     * Resolved lazily through Koin; the filter and both sort directions read names from it, so
     * they all match on the same text.
     */
    private val stringsRepository: StringsRepository by inject()
    
    /**
     * getOrThrow turns a failed database load into an exception thrown inside the flow.
     */
    override val adapter: FilteredListAdapter<Species, String, BaseSorter.Name, Unit> = FilteredListAdapter(
        scope = screenModelScope,
        defaultFilter = "",
        defaultSorter = BaseSorter.Name(SorterOrder.ASCENDING),
        // Local DB
        { _, _ ->
            flow { emit(this@SpeciesListViewModel.database.loadAllSpecies().getOrThrow()) }
        },
        // Filter, Compare to an element
        { filter, species ->
            stringsRepository.getSpecies(species).containsNormalized(filter)
        },
        // Sorter
        { sorter, data ->
            val newData = when (sorter.order) {
                // Lowercasing makes the order case-insensitive, so "cat" sorts before "Dog".
                SorterOrder.ASCENDING -> data.sortedBy { stringsRepository.getSpecies(it).lowercase() }
                // Later the stable sortedBy keeps this descending order among all non-known
                // species.
                SorterOrder.DESCENDING -> data.sortedByDescending { stringsRepository.getSpecies(it).lowercase() }
            }
            // Known species first, by id; all others keep their name order
            newData.sortedBy { if (it.id != KnownSpecies.DOG.dbId
                    && it.id != KnownSpecies.CAT.dbId
                    && it.id != KnownSpecies.HORSE.dbId
                    && it.id != KnownSpecies.MUSTELINA.dbId) Int.MAX_VALUE else it.id }
        },
        AppDispatchers.io, AppDispatchers.computation
    )
}
