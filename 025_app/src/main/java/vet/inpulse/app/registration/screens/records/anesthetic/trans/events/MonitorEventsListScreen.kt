/*
 * Shows the monitor events of one anesthetic record as a list, with a button to add an event, and
 * feeds the view model's list state and notifications into the UI. Content creates a view model
 * for recordId, starts loading through its adapter, and renders whichever ListStatus the view
 * model's flow holds, fading between states. Each notification becomes a snackbar, and only a
 * deletion gets an undo action that calls restoreDeletedEvent. Opening an event, new or existing,
 * first writes its id into selectedItemId and then pushes the profile screen. getMessage maps each
 * notification to its localized text.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListNotification
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import zalnenex.app.generated.resources.new_event
import zalnenex.app.generated.resources.event_restored
import zalnenex.app.generated.resources.event_deleted
import zalnenex.app.generated.resources.failed_to_restore_event
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import vet.inpulse.app.shared.utils.AppNotificationContent
import org.jetbrains.compose.resources.getString
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_events
import zalnenex.app.generated.resources.manage_events
import zalnenex.app.generated.resources.no_events_message
import zalnenex.app.generated.resources.undo

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.events.MonitorEventsListView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

/**
 * Holds only the record id, and the view model is built from it inside Content.
 */
class MonitorEventsListScreen(
    private val recordId: Uuid,
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one instance for this screen, so the effects keyed on it below
        // are not restarted by recomposition.
        val viewModel: MonitorEventsListViewModel = rememberScreenModel {
            MonitorEventsListViewModel(recordId)
        }
        // currentOrThrow throws if no navigator or window controller is provided above this
        // screen, so the screen needs both.
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val scope = rememberCoroutineScope()

        // Each new ListStatus emitted by the view model recomposes the screen and drives the
        // AnimatedContent below.
        val listStatus by viewModel.listStatus.collectAsState()

        // Selects the event and pushes its profile screen on the next frame
        fun openMonitorEventProfile(id: Uuid) {
            viewModel.selectedItemId.update { id }
            scope.onNextFrame {
                navigator.push(MonitorEventProfileScreen(id, recordId))
            }
        }

        // Keyed on the view model, so loadData runs when the effect first starts and not on every
        // recomposition.
        LaunchedEffect(viewModel) {
            viewModel.adapter.loadData()
        }
        // Read here because stringResource is composable and cannot be called inside the
        // collecting coroutine below.
        val undoMessage = stringResource(Res.string.undo)
        // Collects for as long as the screen stays in composition, and resolves each message in
        // this coroutine because getMessage is a suspend function.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                // A deleted event can be restored from the snackbar action.
                val isDeletion = notification == MonitorEventsListNotification.MonitorEventDeleted
                // For example, FailedToDeleteMonitorEvent produces a snackbar with its own level
                // and no action, while MonitorEventDeleted adds the undo label and the restore
                // handler.
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = notification.getMessage(),
                            actionLabel = if (isDeletion) undoMessage else null,
                            level = notification.level,
                        ),
                        onAction = if (isDeletion) ({ viewModel.restoreDeletedEvent() }) else null,
                    )
                )
            }
        }
        // Sets the shared top bar's title and back button from this screen on every composition.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.manage_events),
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (navigator.size == 1) {
                            // When this screen is the only one on the navigator stack there is
                            // nothing to pop back to, so back closes the window. Otherwise it
                            // returns to the previous screen.
                            windowController.close()
                        } else {
                            navigator.pop()
                        }
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A new event takes a freshly generated random id and follows the same path as an
            // existing one, so the profile screen always receives an id.
            TextButton(
                onClick = {
                    openMonitorEventProfile(Uuid.random())
                },
            ) {
                Text(stringResource(Res.string.new_event))
            }

            // Cross-fades whenever the list status changes, for example from Loading to Success
            // once the data arrives.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { targetState ->
                when (targetState) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        // Clicking an item whose id is null does nothing. A delete request passes
                        // the whole item to the view model.
                        MonitorEventsListView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            events = targetState.itemList,
                            onEventItemClicked = {
                                it.id?.let { id ->
                                    openMonitorEventProfile(id)
                                }
                            },
                            onDeleteRequest = { viewModel.deleteEvent(it) }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        // Shown when loading finished but the record has no events.
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            message = stringResource(Res.string.no_events_message)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        // Shown when the adapter reports an error, in place of the list.
                        SimpleMessageView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            message = stringResource(Res.string.error_searching_events)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading -> {
                        // Shows the same spinner as the UnInitialized branch, so the time before
                        // loadData starts looks the same as loading.
                        SimpleLoadingView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }

                    FilteredListAdapter.ListStatus.UnInitialized -> {
                        SimpleLoadingView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Suspending because getString reads resources asynchronously. The when has no else, so it must
 * cover every notification, and a new notification type needs a branch here before this compiles.
 */
private suspend fun MonitorEventsListNotification.getMessage(): String = when (this) {
    MonitorEventsListNotification.FailedToLoadMonitorEvents -> getString(Res.string.failed_to_load_event)
    MonitorEventsListNotification.FailedToDeleteMonitorEvent -> getString(Res.string.failed_to_delete_event)
    MonitorEventsListNotification.FailedToRestoreMonitorEvent -> getString(Res.string.failed_to_restore_event)
    MonitorEventsListNotification.MonitorEventDeleted -> getString(Res.string.event_deleted)
    MonitorEventsListNotification.MonitorEventRestored -> getString(Res.string.event_restored)
}
