/*
 * Supplies a filterable, sortable list of breeds for one species. A flow emits the species' breeds
 * as a single list. Entries whose breed string from the strings repository contains the filter
 * text are kept. The kept entries are ordered by that same string, lowercased. The list starts
 * with an empty filter and ascending name order.
 */
package vet.inpulse.app.registration.viewModels.patients.breed

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.containsNormalized

class BreedsListViewModel(private val speciesId: Int?) :
    BaseListViewModel<Int, Breed, String, BaseSorter.Name, Unit>() {
    val stringsRepository by inject<StringsRepository>()

    override val adapter =
        FilteredListAdapter<Breed, String, BaseSorter.Name, Unit>(
            initialFilter = "",
            initialSorter =
                BaseSorter.Name(
                    order = SorterOrder.ASCENDING,
                ),
            screenModelScope = screenModelScope,
            searchFlow = { _ ->
                flow {
                    // The search argument is ignored, so each search emits the full list and
                    // narrowing is left to filterCriteria.
                    emit(
                        if (speciesId != null) {
                            // getOrThrow rethrows a failed load inside the flow, while a
                            // successful null result becomes an empty list.
                            database.loadBreedsFromSpecies(speciesId).getOrThrow() ?: emptyList()
                        } else {
                            // Without a species id, no breeds are loaded.
                            emptyList()
                        },
                    )
                }
            },
            filterCriteria = { filter, breed ->
                stringsRepository.getBreed(breed).containsNormalized(filter)
            },
            sortCriteria = { sorter, data ->
                when (sorter.order) {
                    // Lowercasing keeps case from affecting order. For example, "beagle" sorts
                    // before "Boxer" here, although a case-sensitive comparison would put "Boxer"
                    // first.
                    SorterOrder.ASCENDING ->
                        data.sortedBy { stringsRepository.getBreed(it)
                            .lowercase() }

                    SorterOrder.DESCENDING ->
                        data.sortedByDescending { stringsRepository.getBreed(it)
                            .lowercase() }
                }
            },
            currentDispatcher = AppDispatchers.io,
            computationDispatcher = AppDispatchers.computation,
        )
}
