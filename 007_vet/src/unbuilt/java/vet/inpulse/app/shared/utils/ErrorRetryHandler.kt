package vet.inpulse.app.shared.utils

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ErrorRetryHandler<Item, Filter, Sorter, Descriptor>(
    private val adapter: FilteredListAdapter<Item, Filter, Sorter, Descriptor>
) {
    // Publishes the error, waits for the retry delay and always asks for another attempt.
    suspend operator fun FlowCollector<*>.invoke(error: Throwable, attempt: Long): Boolean {
        // The error stays published until a later emission replaces the status; this handler never
        // clears it.
        adapter._listStatus.update { FilteredListAdapter.ListStatus.Error(error) }
        delay(adapter.retryDelay)
        // Returning true makes retryWhen resubscribe indefinitely.
        return true
    }
}
