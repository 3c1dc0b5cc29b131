/*
 * Holds the state of a veterinarian list screen: an adapter that loads veterinarians from the
 * database, filters them by a name substring and sorts them by a chosen field and direction. Three
 * state flows track whether the filter and order panel is shown and which sorter and order are
 * selected. Each flow is exposed read-only and changed only through its matching change method.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.Veterinarian

class VeterinarianListViewModel : BaseListViewModel<Uuid, Veterinarian, String, VeterinarianSorterOrder, Unit>() {
    private val _showFilterAndOrder: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    private val _selectedOrder: MutableStateFlow<SorterOrder> = MutableStateFlow(SorterOrder.ASCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    private val _selectedSorter: MutableStateFlow<VeterinarianSorter> = MutableStateFlow(VeterinarianSorter.default)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * The default sorter reads the two selection flows' values once, while the adapter is built,
     * so it starts with the default sorter in ascending order. The empty default filter matches
     * every veterinarian, because any name contains the empty string, and the filter ignores case.
     */
    override val adapter: FilteredListAdapter<Veterinarian, String, VeterinarianSorterOrder, Unit> =
        FilteredListAdapter<Veterinarian, String, VeterinarianSorterOrder, Unit>(
            scope = screenModelScope,
            defaultFilter = "",
            defaultSorter = VeterinarianSorterOrder(
                sorter = _selectedSorter.value,
                order = _selectedOrder.value
            ),
            itemLoader = { _, _ -> database.observeVeterinarians() },
            itemFilter = { filter, veterinarian -> veterinarian.name.contains(filter, ignoreCase = true) },
            itemSorter = { sorterOrder, veterinarians ->
                val sorted = when (sorterOrder.sorter) {
                    VeterinarianSorter.NAME -> veterinarians.sortedBy { it.name }
                    VeterinarianSorter.EMAIL -> veterinarians.sortedBy { it.email }
                    // sortedBy puts veterinarians without a registration value first; with
                    // DESCENDING, the later reversal moves them last.
                    VeterinarianSorter.CRMV -> veterinarians.sortedBy { it.professionalRegistration?.value }
                }
                if (sorterOrder.order == SorterOrder.DESCENDING) sorted.reversed() else sorted
            },

            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation

        )

    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    fun changeSelectedSorter(sorter: VeterinarianSorter) {
        _selectedSorter.update { sorter }
    }

    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }
}
