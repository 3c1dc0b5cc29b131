/*
 * Holds the state of an owner list screen: whether the filter and order panel is shown, and the
 * chosen sort field and direction. Each piece is a private MutableStateFlow exposed as a read-only
 * StateFlow. The list itself comes from a FilteredListAdapter. It reads the owners stream from the
 * database and keeps owners whose name, email or first phone number contains the filter text. It
 * then sorts them by the chosen field and direction. The three change methods only replace a
 * flow's value.
 */
package vet.inpulse.app.registration.viewModels.owners

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.Owner
import vet.inpulse.shared.utils.containsNormalized

class OwnerListViewModel : BaseListViewModel<Uuid, Owner, String, OwnerSorterOrder, Unit>() {
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder: StateFlow<Boolean> = _showFilterAndOrder.asStateFlow()

    /**
     * Starts in ascending order.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.ASCENDING)
    val selectedOrder: StateFlow<SorterOrder> = _selectedOrder.asStateFlow()

    /**
     * Starts on OwnerSorter.default.
     */
    private val _selectedSorter = MutableStateFlow(OwnerSorter.default)
    val selectedSorter: StateFlow<OwnerSorter> = _selectedSorter.asStateFlow()

    /**
     * The adapter's first OwnerSorterOrder is built from the sorter and order values the flows
     * hold when the view model is created. sample emits at most the latest owner list per 100 ms
     * window and drops the lists in between. The filter compares text with containsNormalized. It
     * treats a missing email or an empty phone list as no match through the ?: false fallbacks.
     */
    override val adapter = FilteredListAdapter(
        screenModelScope, "", OwnerSorterOrder(
            _selectedSorter.value,
            _selectedOrder.value
        ),
        { _ ->
            // Throttle database emissions
            database.observeOwners().sample(100.milliseconds)
        }, { filterText: String, owner: Owner ->
            owner.name.containsNormalized(filterText) || (owner.email?.containsNormalized(filterText)
                ?: false) || (owner.phoneNumbers.firstOrNull()?.containsNormalized(filterText)
                ?: false)
        }, { sorterOrder: OwnerSorterOrder, sequence: List<Owner> ->
            when (sorterOrder.sorter) {
                // Names are lowercased so the order ignores case. For example, bob, Alice and
                // carol sort ascending as Alice, bob, carol, rather than putting capitals first.
                OwnerSorter.NAME -> {
                    when (sorterOrder.order) {
                        SorterOrder.ASCENDING -> {
                            sequence.sortedBy {
                                it.name.lowercase()
                            }
                        }

                        SorterOrder.DESCENDING -> {
                            sequence.sortedByDescending {
                                it.name.lowercase()
                            }
                        }
                    }
                }

                // An owner with no email gets a null key. Kotlin's nullable comparison puts these
                // owners first when ascending and last when descending.
                OwnerSorter.EMAIL -> {
                    when (sorterOrder.order) {
                        SorterOrder.ASCENDING -> {
                            sequence.sortedBy {
                                it.email?.lowercase()
                            }
                        }

                        SorterOrder.DESCENDING -> {
                            sequence.sortedByDescending {
                                it.email?.lowercase()
                            }
                        }
                    }
                }

                // Only the first phone number is the key, the same one the filter checks. Owners
                // with no phones get a null key and sort like owners with a missing email.
                OwnerSorter.PHONE -> {
                    when (sorterOrder.order) {
                        SorterOrder.ASCENDING -> {
                            sequence.sortedBy {
                                it.phoneNumbers.firstOrNull()?.lowercase()
                            }
                        }

                        SorterOrder.DESCENDING -> {
                            sequence.sortedByDescending {
                                it.phoneNumbers.firstOrNull()?.lowercase()
                            }
                        }
                    }
                }
            }
        }, AppDispatchers.io, AppDispatchers.computation
    )

    /**
     * Each setter just replaces the flow value. A StateFlow ignores a value equal to its current
     * one, so repeating the same choice sends nothing to collectors.
     */
    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilterAndOrder.update {
            show
        }
    }

    fun changeSelectedSorter(sorter: OwnerSorter) {
        _selectedSorter.update {
            sorter
        }
    }

    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update {
            order
        }
    }
}
