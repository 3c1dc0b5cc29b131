/*
 * Draws the body of the monitor events list inside a Column and picks a view from the filtered
 * list adapter's status. MonitorEventsListStatusContent is built with the column scope, view
 * model, coroutine scope, navigator and screen. It is then called like a composable function each
 * time the status changes. Success shows the event list, with clicks opening an event's profile
 * and delete going to the view model. Empty and Error show fixed messages, while Loading and
 * UnInitialized show a loading view.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_events
import zalnenex.app.generated.resources.no_events_message
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.events.MonitorEventsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.MonitorEventElement

/**
 * The column scope is kept so that each branch can use weight(1f), which only exists inside
 * ColumnScope. This lets whichever view is shown fill the column's remaining height.
 */
class MonitorEventsListStatusContent(
    private val column : ColumnScope,
    private val viewModel: MonitorEventsListViewModel,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val screen: MonitorEventsListScreen,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, listStatus: FilteredListAdapter.ListStatus<MonitorEventElement, String, BaseSorter.Date, Unit>) {
        // Every branch uses the same fillMaxWidth plus weight(1f) modifier, so a status change
        // swaps the view without changing the space it takes.
        when (listStatus) {
            is FilteredListAdapter.ListStatus.Success -> {
                // Clicking an event with a null id does nothing. For other events,
                // openMonitorEventProfile receives this instance's view model, scope, navigator
                // and screen together with the id. Delete passes the whole element straight to
                // viewModel.deleteEvent.
                MonitorEventsListView(
                    modifier = with(column) { Modifier.fillMaxWidth().weight(1f) },
                    displayEventList = listStatus.itemList,
                    onEventClick = { monitorEventElement: MonitorEventElement ->
                        monitorEventElement.id?.let {
                            openMonitorEventProfile(
                                viewModel,
                                scope,
                                navigator,
                                screen,
                                it
                            )
                        }
                    }, onDeleteClick = { viewModel.deleteEvent(it) }
                )
            }

            is FilteredListAdapter.ListStatus.Empty -> {
                SimpleMessageView(
                    modifier = with(column) { Modifier.fillMaxWidth().weight(1f) },
                    message = stringResource(Res.string.no_events_message)
                )
            }
            is FilteredListAdapter.ListStatus.Error -> {
                SimpleMessageView(
                    modifier = with(column) { Modifier.fillMaxWidth().weight(1f) },
                    message = stringResource(Res.string.error_searching_events)
                )
            }
            is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> {
                // UnInitialized shares the Loading branch, so the loading view also shows before
                // any load has started.
                SimpleLoadingView(
                    modifier = with(column) { Modifier.fillMaxWidth().weight(1f) }
                )
            }
        }
    }

}
