/*
 * Stores each emitted list as the adapter's loaded items, replacing the previous list wholesale
 * rather than merging.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadedItemsCollector<T : Any, VM>(
    private val adapter: FilteredListAdapter<T, VM>
) : FlowCollector<List<VM>> {
    override suspend fun emit(value: List<VM>) {
        adapter.loadedItemList.update { value }
    }
}
