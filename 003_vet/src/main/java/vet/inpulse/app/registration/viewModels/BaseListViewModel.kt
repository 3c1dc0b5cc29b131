/*
 * Base screen model for filterable lists: each subclass supplies a FilteredListAdapter, and this
 * model exposes that adapter's list status and filter while forwarding filter and sort changes to
 * it. It also holds the selected item id, which is reset whenever the user's selected access
 * preference emits.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.core.client.persistence.ClientDataRepository

abstract class BaseListViewModel<Id, Item, Filter, Sorter, Descriptor> :
    ScreenModel,
    KoinComponent {
    val database: ClientDataRepository by inject()

    private val preferences: AppPreferences by inject()

    abstract val adapter: FilteredListAdapter<Item, Filter, Sorter, Descriptor>

    /**
     * Lazy so the subclass's adapter is read only after construction; a plain initializer would
     * run in the base constructor, before the overriding adapter field is set.
     */
    val listStatus: StateFlow<FilteredListAdapter.ListStatus<Item, Filter, Sorter, Descriptor>> by lazy {
        adapter.listStatus
    }

    /**
     * Null means no item is selected.
     */
    val selectedItemId = MutableStateFlow<Id?>(value = null)

    init {
        // Any change of the user's selected access clears the current selection
        screenModelScope.launch {
            preferences.userSelectedAccess.collect {
                selectedItemId.update { null }
            }
        }
    }

    val filter: StateFlow<Filter>
        get() = adapter.filter

    fun changeFilter(filter: Filter) {
        adapter.updateFilter(filter)
    }

    open fun sortBy(sorter: Sorter) {
        adapter.updateSorter(sorter)
    }

    override fun onDispose() {
        super.onDispose()
    }

}
