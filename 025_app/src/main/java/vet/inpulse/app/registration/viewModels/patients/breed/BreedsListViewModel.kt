/*
 * Loads the breeds of one species, or all breeds when speciesId is null, into a
 * FilteredListAdapter. The adapter filters by any of a breed's names and sorts by the name the
 * strings repository resolves for each breed. onKeyEvent moves the selected breed with the arrow
 * keys through the list the adapter last reported as loaded.
 */
package vet.inpulse.app.registration.viewModels.patients.breed

import cafe.adriel.voyager.core.model.screenModelScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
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

internal class BreedsListViewModel(private val speciesId: Int?) :
    BaseListViewModel<Int, Breed, String, BaseSorter.Name, Unit>() {
    /**
     * Koin's inject() resolves this lazily, on first use, which happens during the first sort.
     */
    val stringsRepository: StringsRepository by inject()

    /**
     * The loader emits one list from a single database read and then completes. A failed read is
     * rethrown by getOrThrow inside that flow. A breed passes the filter when any entry of
     * allNames contains the text according to containsNormalized.
     */
    override val adapter: FilteredListAdapter<Breed, String, BaseSorter.Name, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultSorter = BaseSorter.Name(SorterOrder.ASCENDING),
            defaultFilter = "",
            itemLoader = { _, _ ->
                flow { emit(database.loadAllBreeds().getOrThrow().filter { speciesId == null || it.speciesId == speciesId }) }
            },
            itemFilter = { breedString, breed ->
                breed.allNames.any { it.containsNormalized(breedString) }
            },
            itemSorter = { nameSorter, breeds ->
                // Sorted by the breed name as resolved through the strings repository
                when (nameSorter.order) {
                    // sortedBy calls its selector for each comparison, so getBreed can run several
                    // times per breed within one sort.
                    SorterOrder.ASCENDING -> breeds.sortedBy { stringsRepository.getBreed(it) }
                    SorterOrder.DESCENDING -> breeds.sortedByDescending { stringsRepository.getBreed(it) }

                }
            },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,

        )

    /**
     * Arrow keys move the selected breed through the shown list: down selects the next one (the
     * first when nothing is selected), up the previous one; the selection stops at the ends.
     * Returns whether the key was used.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events count. The matching key-up is not consumed, so one press cannot
        // move the selection twice.
        if (event.type != KeyEventType.KeyDown) return false
        val step = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> return false
        }
        // While the list is loading or has failed, the selection stays as it is, and returning
        // false lets other handlers take the key.
        val breeds = (listStatus.value as? FilteredListAdapter.ListStatus.Success)?.itemList ?: return false
        if (breeds.isEmpty()) return false
        val currentIndex = breeds.indexOfFirst { it.id == selectedItemId.value }
        // With three breeds, a selection at index 2 and Down gives 3, which is clamped to 2. A
        // selected id that is missing from the filtered list gives -1, so either key selects index
        // 0.
        val newIndex = if (currentIndex < 0) 0 else (currentIndex + step).coerceIn(0, breeds.lastIndex)
        selectedItemId.value = breeds[newIndex].id
        return true
    }
}
