/*
 * Lists the monitor events of one record, sorted by timestamp, and lets the user delete an event
 * and undo that delete. A filtered list adapter loads the events on the IO dispatcher and sorts
 * them on the computation dispatcher. Delete and restore write through the database, keep the last
 * deleted event in a state flow, report each outcome as a notification and reload the adapter on
 * success. A restore can only succeed after a successful delete, because it reads the event that
 * delete stored.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.MonitorEventElement
import kotlin.uuid.Uuid

class MonitorEventsListViewModel(
    private val recordId: Uuid,
) : BaseListViewModel<Uuid, MonitorEventElement, String, BaseSorter.Date, Unit>(),
    NotificationProducer<MonitorEventsListNotification> by DefaultNotificationProducer() {

    /**
     * The loader and the filter ignore both of their arguments, so every event of the record is
     * shown whatever the filter text is. Only the sorter's order changes the result.
     */
    override val adapter: FilteredListAdapter<MonitorEventElement, String, BaseSorter.Date, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = "",
            defaultSorter = BaseSorter.Date(SorterOrder.ASCENDING),
            itemLoader = { _, _ ->
                flow {
                    database.loadMonitorEvents(recordId)
                        .onSuccess { emit(it) }
                        .onFailure {
                            // On failure the flow sends a notification and then emits an empty
                            // list, so it still yields one value.
                            emitNotification(MonitorEventsListNotification.FailedToLoadMonitorEvents)
                            emit(emptyList())
                        }
                }
            },
            itemFilter = { _, _ -> true },
            itemSorter = { sorter, data ->
                when (sorter.order) {
                    // Timestamps 30, 10, 20 become 10, 20, 30 here and 30, 20, 10 in the
                    // descending branch.
                    SorterOrder.ASCENDING -> data.sortedBy { it.timestamp }
                    SorterOrder.DESCENDING -> data.sortedByDescending { it.timestamp }
                }
            },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation
        )

    /**
     * This holds only one event, so a second delete replaces the first and only the latest delete
     * can be undone.
     */
    private val lastDeletedEvent: MutableStateFlow<MonitorEventElement?> = MutableStateFlow(null)
    fun deleteEvent(event: MonitorEventElement) {
        val id = event.id
        // An event without an id can't be deleted, so the failure is reported at once and no
        // coroutine is launched.
        if (id == null) {
            emitNotification(MonitorEventsListNotification.FailedToDeleteMonitorEvent)
            return
        }
        screenModelScope.launch(AppDispatchers.io) {
            database.deleteMonitorEvent(id)
                .onSuccess {
                    // The event is stored only after the delete succeeds, so a failed delete
                    // leaves the earlier undo target in place.
                    lastDeletedEvent.update { event }
                    emitNotification(MonitorEventsListNotification.MonitorEventDeleted)
                    adapter.loadData()
                }
                .onFailure {
                    emitNotification(MonitorEventsListNotification.FailedToDeleteMonitorEvent)
                }
        }
    }

    fun restoreDeletedEvent() {
        val event = lastDeletedEvent.value
        if (event == null) {
            emitNotification(MonitorEventsListNotification.FailedToRestoreMonitorEvent)
            return
        }
        screenModelScope.launch(AppDispatchers.io) {
            // The stored event is saved back under this view model's record id.
            database.saveMonitorEvent(event, recordId)
                .onSuccess {
                    // Clearing the stored event makes a second restore report failure instead of
                    // saving the same event again.
                    lastDeletedEvent.update { null }
                    emitNotification(MonitorEventsListNotification.MonitorEventRestored)
                    adapter.loadData()
                }
                .onFailure {
                    emitNotification(MonitorEventsListNotification.FailedToRestoreMonitorEvent)
                }
        }
    }
}
