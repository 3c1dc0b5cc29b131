/*
 * Loads items from a caller-supplied flow and publishes a filtered, sorted view of them as a
 * status flow. Two coroutines share one supervisor job. The loader collects itemLoader for the
 * current descriptor into loadedItemList. The pipeline combines those items with the filter,
 * sorter and descriptor, and on each change writes Loading and then Empty or Success into
 * listStatus. Both coroutines start in init, so the loader first runs with a null descriptor until
 * loadData sets one.
 */
package vet.inpulse.app.shared.utils

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * Items go only to itemFilter and itemSorter, and the descriptor only to itemLoader and into the
 * statuses.
 */
class FilteredListAdapter<Item, Filter, Sorter, Descriptor>(
    private val scope: CoroutineScope,
    private val defaultFilter: Filter,
    private val defaultSorter: Sorter,
    private val itemLoader: (CoroutineScope, descriptor: Descriptor?) -> Flow<List<Item>>,
    private val itemFilter: (suspend (Filter, Item) -> Boolean),
    private val itemSorter: (suspend (Sorter, List<Item>) -> List<Item>),
    private val loadingContext: CoroutineDispatcher = AppDispatchers.io,
    private val sortingContext: CoroutineDispatcher = Dispatchers.Default,
    private val samplePeriod: Duration? = 150.milliseconds,
    private val retryDelay: Duration = 250.milliseconds,
) {
    /**
     * Starts as UnInitialized, whose type reports LOADING, so consumers see a loading state before
     * the first result.
     */
    private val _listStatus: MutableStateFlow<ListStatus<Item, Filter, Sorter, Descriptor>> =
        MutableStateFlow(ListStatus.UnInitialized)
    val listStatus = _listStatus.asStateFlow()

    /**
     * Holds the unfiltered list the loader emitted last and is exposed read-only as allItems.
     */
    private val loadedItemList = NoCompareMutableStateFlow<List<Item>>(emptyList())
    val allItems: StateFlow<List<Item>> = loadedItemList

    private val _sorter = MutableStateFlow(defaultSorter)
    val sorter = _sorter.asStateFlow()
    private val _filter = MutableStateFlow(defaultFilter)
    val filter = _filter.asStateFlow()
    private val descriptor = MutableStateFlow<Descriptor?>(null)

    /**
     * This is a child of the scope's job, so cancelling the scope stops both coroutines, while a
     * failure in one does not cancel the other.
     */
    private val supervisor = SupervisorJob(scope.coroutineContext[Job])
    private var descriptorJob: Job? = null

    val logger: LoggerInterface = appLogModule.getLogger("FilteredListAdapter")

    init {
        // Re-filters and re-sorts the loaded items whenever items, filter, sorter or descriptor change.
        scope.launch(supervisor) {
            runCatching {
                // All four inputs are state flows that already hold values, so the first pass runs
                // at once on the empty initial list.
                combine(
                    loadedItemList,
                    _filter,
                    _sorter,
                    descriptor
                ) { itemList, filter, sorter, descriptor ->
                    FilterSortJob(itemList, filter, sorter, descriptor)
                }.transformLatest<FilterSortJob<Item, Filter, Sorter, Descriptor?>, ListStatus<Item, Filter, Sorter, Descriptor>> { job ->
                    emit(ListStatus.Loading())
                    // transformLatest cancels this block when newer input arrives, so a slow
                    // filter or sort pass is dropped in favour of the newest combination.
                    emit(
                        job
                            .run {
                                // Example: if itemFilter accepts two of three items, itemSorter
                                // orders those two, and Success carries a two-item list.
                                items.filter { itemFilter(filter, it) }
                            }.let {
                                itemSorter(job.sorter, it)
                            }.let {
                                if (it.isEmpty())
                                    // Emptiness is checked after sorting, and Empty keeps the
                                    // filter and descriptor but not the sorter.
                                    ListStatus.Empty(job.filter, job.descriptor)
                                else
                                    ListStatus.Success(
                                        itemList = it,
                                        filter = job.filter,
                                        sorter = job.sorter,
                                        descriptor = job.descriptor
                                    )
                            }
                    )
                }.flowOn(sortingContext)
                    .catch {
                        // After Error is emitted the combined flow completes, so later changes to
                        // the filter, sorter or items no longer update the status.
                        logger.e(it) { "Transmission error when seeking items" }
                        emit(ListStatus.Error(it))
                    }
                    .collect {
                        _listStatus.update { _ -> it }
                    }
            }
        }

        launchDataLoader()
    }

    // Restarts item loading for the current descriptor, retrying after failures.
    private fun launchDataLoader() {
        // Cancelling the previous job first keeps a single loader writing into loadedItemList.
        descriptorJob?.cancel()
        descriptorJob = scope.launch(supervisor) {
            runCatching {
                // flatMapLatest drops the previous loader flow whenever the descriptor changes,
                // and hands this coroutine's scope to itemLoader.
                descriptor
                    .flatMapLatest { desc ->
                        itemLoader(this, desc)
                    }.flowOn(loadingContext)
                    .retryWhen { cause, attempt ->
                        logger.d { "Retry attempt $attempt, cause: $cause" }
                        delay(retryDelay)
                        // Returning true retries after every failure, waiting retryDelay each time
                        // and re-collecting for the current descriptor.
                        true
                    }.collect {
                        loadedItemList.update { _ -> it }
                    }
            }
        }
    }

    fun loadData(
        descriptor: Descriptor? = null,
        force: Boolean = true
    ) {
        // The status goes to Loading only when the descriptor changes or force restarts the
        // loader; an unchanged descriptor without force recomputes nothing, so the status stays.
        val previous = this.descriptor.value
        // Example: with d1 current, loadData(d1, false) leaves the status alone, while
        // loadData(d2, false) shows Loading(d2) and the running loader switches through
        // flatMapLatest.
        if (this.descriptor.compareAndSet(previous, descriptor) && (force || previous != descriptor))
            _listStatus.update { ListStatus.Loading(descriptor) }
        if (force)
            // force re-runs itemLoader even when the descriptor is unchanged.
            launchDataLoader()
    }

    fun updateFilter(newFilter: Filter) {
        // MutableStateFlow ignores a value equal to the current one, so setting an equal filter
        // triggers no recompute.
        _filter.update { newFilter }
    }

    fun updateSorter(newSorter: Sorter) {
        _sorter.update { newSorter }
    }

    /**
     * Leaves the descriptor and the loaded items as they are; the two updates can start two
     * passes, and transformLatest cancels the first if it is still running.
     */
    fun reset() {
        _filter.update { defaultFilter }
        _sorter.update { defaultSorter }
    }

    /**
     * One snapshot of the combined inputs, taken by transformLatest for a single filter and sort
     * pass.
     */
    private data class FilterSortJob<I, F, S, D>(
        val items: List<I>,
        val filter: F,
        val sorter: S,
        val descriptor: D
    )

    sealed interface ListStatus<out I, out F, out S, out D> {
        /**
         * Lets consumers branch on a plain value; UnInitialized shares LOADING, so there is no
         * separate initial type.
         */
        enum class Type {
            EMPTY,
            LOADING,
            ERROR,
            SUCCESS
        }

        val type: Type

        data class Empty<F, D>(
            val filter: F,
            val descriptor: D? = null
        ) : ListStatus<Nothing, F, Nothing, D> {
            override val type: Type = Type.EMPTY
        }

        data class Loading<D>(val descriptor: D? = null) : ListStatus<Nothing, Nothing, Nothing, D> {
            override val type: Type = Type.LOADING
        }

        data object UnInitialized: ListStatus<Nothing, Nothing, Nothing, Nothing> {
            override val type: Type = Type.LOADING
        }

        data class Error(val e: Throwable) : ListStatus<Nothing, Nothing, Nothing, Nothing> {
            override val type: Type = Type.ERROR
        }

        /**
         * The only status that carries the filtered, sorted items together with the sorter that
         * ordered them.
         */
        data class Success<I, F, S, D>(
            val itemList: List<I>,
            val filter: F,
            val sorter: S,
            val descriptor: D?
        ) : ListStatus<I, F, S, D> {
            override val type: Type = Type.SUCCESS
        }
    }
}
