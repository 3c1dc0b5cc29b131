/*
 * Backs a searchable, sortable drug list. The adapter loads all drug items from the database on
 * the IO dispatcher, keeps those whose display name from the strings repository contains the
 * filter text, and sorts them by that name on the computation dispatcher.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.flow
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.containsNormalized

class DrugListViewModel :
    BaseListViewModel<Int, DrugItem, String, BaseSorter.Name, Unit>() {
    private val stringsRepository: StringsRepository by inject()
    override val adapter = FilteredListAdapter<DrugItem, String, BaseSorter.Name, Unit>(
        scope = screenModelScope,
        defaultFilter = "",
        defaultSorter = BaseSorter.Name(SorterOrder.ASCENDING),
        itemLoader = { _, _ ->
            flow {
                // Both loader arguments are ignored. A failed result throws inside the flow rather
                // than emitting a partial list.
                emit(database.listAllDrugItems().getOrThrow())
            }
        },
        itemFilter = { filter, drugItem ->
            getDrugName(drugItem).containsNormalized(filter)
        },
        itemSorter = { sorter, list ->
            when (sorter.order) {
                // Lowercasing makes the order case-insensitive, so "atropine" comes before
                // "Butorphanol".
                SorterOrder.ASCENDING -> list.sortedBy { getDrugName(it).lowercase() }
                SorterOrder.DESCENDING -> list.sortedByDescending { getDrugName(it).lowercase() }
            }
        },
        loadingContext = AppDispatchers.io,
        sortingContext = AppDispatchers.computation
    )

    /**
     * Filtering and sorting both call this, so they always compare the same name.
     */
    fun getDrugName(drugItem: DrugItem): String {
        return stringsRepository.getDrugName(drugItem)
    }
}
