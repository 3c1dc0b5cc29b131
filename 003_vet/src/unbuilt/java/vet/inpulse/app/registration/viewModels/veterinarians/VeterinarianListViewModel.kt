/*
 * Keeps the state of a veterinarian list screen: a filtered, sorted view of the database's
 * veterinarians, plus the settings for the filter and order panel. Veterinarian lists from the
 * database are sampled every 100 ms and fed into FilteredListAdapter. The adapter keeps the
 * entries that match the text filter and orders them by the chosen sorter and direction. Each
 * mutable flow is exposed read-only, and its change method only replaces the value.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.utils.containsNormalized

class VeterinarianListViewModel :
    BaseListViewModel<Uuid, Veterinarian, String, VeterinarianSorterOrder, Unit>() {
    /**
     * Whether the filter and order controls are visible; starts hidden.
     */
    private val _showFilterAndOrder = MutableStateFlow(value = false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    /**
     * Declared before the adapter because the adapter's initialSorterOrder reads this value and
     * _selectedSorter's value once, while it is being built.
     */
    private val _selectedOrder = MutableStateFlow(value = SorterOrder.ASCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    private val _selectedSorter = MutableStateFlow(value = VeterinarianSorter.default)
    val selectedSorter = _selectedSorter.asStateFlow()

    override val adapter = FilteredListAdapter(
        scope = screenModelScope,
        initialFilter = "",
        initialSorterOrder = VeterinarianSorterOrder(_selectedSorter.value, _selectedOrder.value),
        data = { _, _ ->
            database.observeVeterinarians().sample(100.milliseconds)
        },
        selector = { filter: String, entry: Veterinarian ->
            (entry.name.containsNormalized(filter) || // Nome
                    entry.email?.containsNormalized(filter) == true || // E-mail
                    entry.professionalRegistration?.value?.containsNormalized(filter) == true) // CRMV
        },
        sorterOrder = { sorterOrder, data ->
            when (sorterOrder.sorter) {
                VeterinarianSorter.NAME -> when (sorterOrder.order) {
                    SorterOrder.ASCENDING -> data.sortedBy { it.name.lowercase() }
                    SorterOrder.DESCENDING -> data.sortedByDescending { it.name.lowercase() }
                }

                VeterinarianSorter.EMAIL -> when (sorterOrder.order) {
                    // Keys can be null: sortedBy puts veterinarians without an email first, and
                    // sortedByDescending puts them last.
                    SorterOrder.ASCENDING -> data.sortedBy { it.email?.lowercase() }
                    SorterOrder.DESCENDING -> data.sortedByDescending { it.email?.lowercase() }
                }

                VeterinarianSorter.CRMV -> when (sorterOrder.order) {
                    SorterOrder.ASCENDING -> data.sortedBy { it.professionalRegistration?.value?.lowercase() }
                    SorterOrder.DESCENDING -> data.sortedByDescending { it.professionalRegistration?.value?.lowercase() }
                }
            }
        },
        processedCoroutineDispatcher = AppDispatchers.io,
        resultsCoroutineDispatcher = AppDispatchers.computation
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
