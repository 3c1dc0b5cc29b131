package vet.inpulse.app.shared.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule

/**
 * Class that loads items from a [Flow] defined by [itemLoader], sorts them using [itemSorter] and
 * filters them using [itemFilter]. The current status is held in a [StateFlow] of [ListStatus],
 * which contains but is not limited to the sorted and filtered item list.
 * Sorting and filtering operations may be delayed using [samplePeriod].
 *
 * @param itemLoader A [Flow] method that loads the actual items from persistence or a network. This
 * should emit the currently available items and if it can be changed in the future it should
 * emit those changes.
 * @param itemFilter A method that decides whether a specific [Item] matches the currently defined
 * [Filter].
 * @param itemSorter A method that sorts a [List] of [Item]s based on the currently defined [Sorter].
 * @param loadingContext The coroutine context on which the items are loaded.
 * @param sortingContext The coroutine context on which the sorting/filtering operation is
 * performed.
 * @param samplePeriod (optional) A [Duration] defining whether sorting/filtering should be delayed
 * to reduce pressure while, for instance, scrolling through the list.
 */
class FilteredListAdapter<Item, Filter, Sorter, Descriptor>(
    private val scope: CoroutineScope,
    private val defaultFilter: Filter,
    private val defaultSorter: Sorter,
    private val itemLoader: (CoroutineScope, Descriptor?) -> Flow<List<Item>?>,
    private val itemFilter: suspend (Filter, Item) -> Boolean,
    private val itemSorter: suspend (Sorter, List<Item>) -> List<Item>,
    private val loadingContext: CoroutineDispatcher = AppDispatchers.io,
    private val sortingContext: CoroutineDispatcher = Dispatchers.Default,
    private val samplePeriod: Duration? = 150.milliseconds,
    internal val retryDelay: Duration = 250.milliseconds,
) {

    /**
     * Loading and Empty carry the descriptor, so observers can tell which request a status belongs
     * to.
     */
    sealed class ListStatus<out I, out F, out S, out D>{
        data object UnInitialized : ListStatus<Nothing, Nothing, Nothing, Nothing>()
        data class Loading<D>(val descriptor: D? = null) : ListStatus<Nothing, Nothing, Nothing, D>()
        data class Success<I, F, S, D>(
            val itemList: List<I>,
            val filter: F,
            val sorter: S,
            val descriptor: D?
        ) : ListStatus<I, F, S, D>()
        data class Empty<F, D>(val filter: F, val descriptor: D? = null) : ListStatus<Nothing, F, Nothing, D>()
        data class Error(val e: Throwable) : ListStatus<Nothing, Nothing, Nothing, Nothing>()
    }

    /**
     * The status starts as UnInitialized and stays that way until the first filter and sort pass
     * or the first loadData call.
     */
    internal val _listStatus = MutableStateFlow<ListStatus<Item, Filter, Sorter, Descriptor>>(ListStatus.UnInitialized)
    val listStatus = _listStatus.asStateFlow()

    /**
     * Holds one snapshot of every input, so a single pass always uses values that belong together.
     */
    private data class FilterSortJob<I, F, S, D>(
        val items: List<I>,
        val filter: F,
        val sorter: S,
        val descriptor: D
    )

    private val loadedItemList = NoCompareMutableStateFlow<List<Item>>(emptyList())
    private val _sorter = MutableStateFlow(defaultSorter)
    val sorter = _sorter.asStateFlow()
    private val _filter = MutableStateFlow(defaultFilter)
    val filter = _filter.asStateFlow()
    private val descriptor = MutableStateFlow<Descriptor?>(null)
    private val loadedDescriptor = MutableStateFlow<Descriptor?>(null)

    private val supervisor = SupervisorJob(scope.coroutineContext[Job])
    private var descriptorJob: Job? = null

    val logger = appLogModule.getLogger("FilteredListAdapter")

    init {
        // observe descriptor, sorter, filter and loadedItemList
        scope.launch(supervisor) {
            // Any exception that escapes collection, cancellation included, is swallowed here, so
            // this coroutine simply ends.
            runCatching {
                combine(
                    loadedItemList,
                    _filter,
                    _sorter,
                    descriptor
                ) { items, currentFilter, currentSorter, currentDescriptor ->
                    FilterSortJob(items, currentFilter, currentSorter, currentDescriptor)
                }
                    .transformLatest<FilterSortJob<Item, Filter, Sorter, Descriptor?>, ListStatus<Item, Filter, Sorter, Descriptor>> { job ->
                        // wait for the sample period so quick successive changes only trigger one pass
                        samplePeriod?.let { delay(it) }
                        // skip passes whose items were loaded for a different descriptor
                        if (job.descriptor != loadedDescriptor.value) return@transformLatest
                        // Filtering runs before sorting, so itemSorter only receives matching
                        // items. If nothing matches, the sorter is skipped and Empty is emitted.
                        val filtered = job.items.filter { itemFilter(job.filter, it) }
                        if (filtered.isEmpty()) {
                            emit(ListStatus.Empty(job.filter, job.descriptor))
                        } else {
                            emit(ListStatus.Success(itemSorter(job.sorter, filtered), job.filter, job.sorter, job.descriptor))
                        }
                    }
                    .flowOn(sortingContext)
                    .catch { e -> emit(ListStatus.Error(e)) }
                    .collect { status -> _listStatus.value = status }
            }
        }

        // The observer is launched before the loader, so the first loaded list is picked up by the
        // combine above.
        launchDataLoader()
    }

    private fun launchDataLoader() {
        // Cancel the previous loader first so that only one collector ever writes loadedItemList.
        descriptorJob?.cancel()
        descriptorJob = scope.launch(supervisor) {
            runCatching {
                descriptor
                    .flatMapLatest { d -> itemLoader(this, d).map { items -> d to items } }
                    .flowOn(loadingContext)
                    .retryWhen { cause, _ ->
                        _listStatus.value = ListStatus.Error(cause)
                        // Retries never stop. Error is published before each wait, so with 250 ms
                        // a loader that keeps failing is retried about four times a second until a
                        // later emission replaces the status.
                        delay(retryDelay)
                        // A null list from the loader becomes an empty list and then shows as
                        // Empty, not as an error.
                        true
                    }
                    .collect { (d, items) ->
                        loadedDescriptor.value = d
                        loadedItemList.value = items ?: emptyList()
                    }
            }
        }
    }

    fun loadData(descriptor: Descriptor? = null, force: Boolean = true) {
        // The swap succeeds unless another caller changes the descriptor between the read and the
        // write. The status is reset to Loading only when the descriptor changes or force
        // restarts the loader, so new items always follow.
        val previous = this.descriptor.value
        if (this.descriptor.compareAndSet(previous, descriptor) && (force || previous != descriptor)) {
            _listStatus.update{ ListStatus.Loading(descriptor) }
        }
        // With force false, a changed descriptor still reloads through flatMapLatest. Force
        // restarts the loader even when the descriptor is unchanged, which re-runs itemLoader.
        if (force) launchDataLoader()
    }

    /**
     * Updates the [Filter] and causes a re-filter operation of the [Item] list.
     */
    fun updateFilter(newFilter: Filter) = _filter.update{newFilter}

    /**
     * Updates the [Sorter] and causes a re-sort operation of the [Item] list.
     */
    fun updateSorter(newSorter: Sorter) = _sorter.update{newSorter}

    /**
     * Resets [Filter] and [Sorter] to their default values
     */
    fun reset() {
        // These two updates can each start a pass. transformLatest cancels the first pass while it
        // is still in its sample delay, so only one result normally comes out.
        _filter.update{ defaultFilter }
        _sorter.update{ defaultSorter }
    }
}
