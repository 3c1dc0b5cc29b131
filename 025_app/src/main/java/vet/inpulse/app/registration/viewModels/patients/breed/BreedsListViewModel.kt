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

/**
 * speciesId is passed to getBreeds as is, including null.
 */
internal class BreedsListViewModel(private val speciesId: Int?) :
    BaseListViewModel<Int, Breed, String, BaseSorter.Name, Unit>() {
    val stringsRepository: StringsRepository by inject()

    override val adapter: FilteredListAdapter<Breed, String, BaseSorter.Name, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            noSorterOptions = BaseSorter.Name(SorterOrder.ASCENDING),
            noFilterOptions = "",
            flowProvider = { flow { emit(stringsRepository.getBreeds(speciesId)) } },
            filter = { breedString, breed ->
                breed.allNames.containsNormalized(breedString)
            },
            sorter = { nameSorter, breeds ->
                // Sorted by the breed name as resolved through the strings repository
                when (nameSorter.order) {
                    SorterOrder.ASCENDING -> breeds.sortedBy { stringsRepository.getBreedName(it) }
                    SorterOrder.DESCENDING -> breeds.sortedByDescending { stringsRepository.getBreedName(it) }
                }
            },
            ioDispatcher = AppDispatchers.io,
            computationDispatcher = AppDispatchers.computation,
        )
}
