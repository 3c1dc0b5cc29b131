/*
 * Drives the owner list. A FilteredListAdapter observes owners from the database, keeps those
 * whose name contains the filter text, and sorts them by a key and a direction. Three state flows
 * hold the screen's choices: whether the filter and order controls are shown, the selected order
 * and the selected sort key. Each flow is written only through its own change function.
 */
package vet.inpulse.app.registration.viewModels.owners

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.Owner

internal class OwnerListViewModel :
    BaseListViewModel<Uuid, Owner, String, OwnerSorterOrder, Unit>() {
    /**
     * The mutable flows stay private. Screens read the asStateFlow views, so only the functions
     * below can change them.
     */
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder: StateFlow<Boolean> = _showFilterAndOrder.asStateFlow()

    /**
     * This flow and _selectedSorter must be declared above adapter. Property initializers run in
     * order, and adapter reads both values when it is built, so the list starts sorted by NAME,
     * ascending.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.ASCENDING)
    val selectedOrder: StateFlow<SorterOrder> = _selectedOrder.asStateFlow()

    private val _selectedSorter = MutableStateFlow(OwnerSorter.default)
    val selectedSorter: StateFlow<OwnerSorter> = _selectedSorter.asStateFlow()

    /**
     * The loader ignores its arguments and needs an ApplicationDBConnector. The filter is a
     * case-insensitive substring match on name, and "" keeps every owner.
     */
    override val adapter: FilteredListAdapter<Owner, String, OwnerSorterOrder, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = "",
            defaultSorter = OwnerSorterOrder(
                sorter = _selectedSorter.value,
                order = _selectedOrder.value
            ),
            itemLoader = { _, _ -> (database as ApplicationDBConnector).observeOwners() },
            itemFilter = { filter, owner -> owner.name.contains(filter, ignoreCase = true) },
            itemSorter = { sorterOrder, owners ->
                val sorted = when (sorterOrder.sorter) {
                    OwnerSorter.NAME -> owners.sortedBy { it.name }
                    OwnerSorter.EMAIL -> owners.sortedBy { it.email }
                    // Owners with no phone number get a null key, which sortedBy puts first. With
                    // phones null, "2" and "1", ascending gives null, "1", "2". Descending
                    // reverses the whole list to "2", "1", null.
                    OwnerSorter.PHONE -> owners.sortedBy { it.phoneNumbers.firstOrNull() }
                }
                if (sorterOrder.order == SorterOrder.DESCENDING) sorted.reversed() else sorted
            },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,

        )

    /**
     * update with a constant simply replaces the value. StateFlow does not emit again when the new
     * value equals the current one.
     */
    fun changeShowFilterAndOrder(show: Boolean) = _showFilterAndOrder.update { show }

    fun changeSelectedSorter(sorter: OwnerSorter) = _selectedSorter.update { sorter }

    fun changeSelectedOrder(order: SorterOrder) = _selectedOrder.update { order }
}
