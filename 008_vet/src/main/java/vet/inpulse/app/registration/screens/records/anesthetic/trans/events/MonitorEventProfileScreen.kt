/*
 * Renders a form for creating or editing one monitor event, identified by an event id and a record
 * id. The view model is held for the screen's lifetime, and its state flows are collected into
 * Compose state. The body shows either a full-screen time picker or the event form with a loading
 * overlay. A launched effect pops the screen after a save or delete, and it turns view model
 * notifications into snackbars through getMessage. Back navigation, from the system or the top
 * bar, opens a discard dialog when there are unsaved changes.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date_is_empty
import zalnenex.app.generated.resources.description_is_empty
import zalnenex.app.generated.resources.edit_event
import zalnenex.app.generated.resources.new_event
import zalnenex.app.generated.resources.select_a_time
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventId
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.events.MonitorEventProfileView
import vet.inpulse.app.registration.views.shared.CustomTimePickerView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.core.models.repository.StringsRepository
import zalnenex.app.generated.resources.event_saved
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import zalnenex.app.generated.resources.failed_to_save_event
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileNotification

/**
 * Voyager screen whose two ids are combined into the MonitorEventId that the view model is built
 * from.
 */
class MonitorEventProfileScreen(
    private val eventId: Uuid,
    private val recordId: Uuid,
) : Screen {
    
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen instance, so recomposition does not
        // recreate it or reset its state.
        val viewModel = rememberScreenModel { MonitorEventProfileViewModel(MonitorEventId(eventId, recordId)) }
        val stringsRepository = koinInject<StringsRepository>()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        
        val eventType by viewModel.eventType.collectAsState()
        val dateTime by viewModel.dateTime.collectAsState()
        val dateTimeText by derivedStateOf { stringsRepository.getDateAtTime(dateTime) }
        val customEventDescription by viewModel.customEventDescription.collectAsState()
        
        val loading by viewModel.loading.collectAsState()
        val validation by viewModel.validationState.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        
        // Keyed by isPersisted so the title resource switches from new_event to edit_event once
        // the event exists.
        val title by remember(isPersisted) {
            derivedStateOf {
                if(isPersisted) Res.string.edit_event
                else Res.string.new_event
            }
        }
        
        // Both flags use rememberSaveable so an open picker or dialog stays open after a
        // configuration change.
        val isShowingDateTimePicker = rememberSaveable { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        
        // Keyed on the view model, so the collectors start once and are cancelled when Content
        // leaves the composition.
        LaunchedEffect(viewModel) {
            with(viewModel) {
                contentLaunchedEffect(
                    navigator = navigator,
                    snackbarSender = snackbarSender
                )
            }
        }
        
        // Asks for confirmation before leaving when there are unsaved changes
        fun onBackPressed() {
            // With hasChanges true, leaving is deferred to the dialog; otherwise the screen is
            // popped at once.
            if(hasChanges) {
                confirmDiscardChangesDialog.value = true
            }else{
                navigator.pop()
            }
        }
        
        // Only intercepts system back while there are changes; with no changes, back falls through
        // to the navigator's default handling.
        BackHandler(enabled = hasChanges, ::onBackPressed)
        
        // Passes the title, the picker visibility flag, a back button and a save action to the
        // shared top bar.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(title),
            isShowingDateTimePicker.value,
            {
                IconButton(onClick = { onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            {
                // Enabled for a new event even before any edit, but for a saved event only after
                // something has changed. A click while validation fails does nothing here; the
                // form shows the error messages instead.
                IconButton(
                    onClick = {
                        if(validation.isValid) {
                            viewModel.save()
                        }
                    },
                    enabled = !isPersisted || hasChanges
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            }
        )
        
        // The picker replaces the form entirely, so the form, overlay and discard dialog are not
        // composed while it is open.
        if(isShowingDateTimePicker.value) {
            val timeZone = TimeZone.currentSystemDefault()
            val localDateTime by remember(dateTime, timeZone) {
                derivedStateOf {
                    // A null dateTime falls back to nowUtc(), so the picker opens at the current
                    // time. The epoch milliseconds are shown in the device's time zone.
                    Instant.fromEpochMilliseconds(dateTime ?: nowUtc()).toLocalDateTime(timeZone)
                }
            }
            
            // Only hour and minute are passed in and out; each change goes straight to the view
            // model rather than waiting for dismissal.
            CustomTimePickerView(
                modifier = Modifier.fillMaxSize(),
                title = stringResource(Res.string.select_a_time),
                selectedHour = localDateTime.hour,
                selectedMinute = localDateTime.minute,
                onDismissRequest = remember(isShowingDateTimePicker) { { isShowingDateTimePicker.value = false } },
                onTimeChanged = remember(viewModel) { { hour: Int, minute: Int -> viewModel.setTime(hour, minute) } }
            )
        }else{
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                MonitorEventProfileView(
                    modifier = Modifier.fillMaxSize(),
                    eventType = eventType,
                    dateTime = dateTimeText,
                    customEventDescription = customEventDescription,
                    dateTimeErrorMessage = errorMessage(validation.dateTimeIsEmpty, Res.string.date_is_empty),
                    customEventDescriptionErrorMessage = errorMessage(validation.descriptionIsEmptyWhenEventTypeIsCustom, Res.string.description_is_empty),
                    changeEventTypeRequest = remember(viewModel) { viewModel::selectEventType },
                    onEnterKeyPressed = remember(viewModel) {
                        {
                            if(validation.isValid) {
                                viewModel.save()
                            }
                        }
                    },
                    openDateTimerPickerRequest = remember(isShowingDateTimePicker) { { isShowingDateTimePicker.value = true } },
                    clearDateTimeRequest = remember(viewModel) { { viewModel.setDateTime(null) } },
                    changeCustomEventDescriptionRequest = remember(viewModel) { viewModel::setCustomEventDescription }
                )
                // Drawn after the form inside the same Box, so the spinner sits centred on top of
                // the form while loading.
                if(loading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { 
                        CircularProgressIndicator()
                    }
                }
            }
            
            // Only composed in the form branch, so the dialog cannot appear over the time picker.
            if(confirmDiscardChangesDialog.value) {
                DiscardChangesDialog(
                    onDismiss = remember(confirmDiscardChangesDialog) { { confirmDiscardChangesDialog.value = false } },
                    onConfirm = remember(confirmDiscardChangesDialog, navigator) {
                        {
                            // The flag is reset before popping, so a saveable true value does not
                            // reopen the dialog if this screen is shown again.
                            confirmDiscardChangesDialog.value = false
                            navigator.pop()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Maps each notification case to its string resource. getString is suspending, so this can only be
 * called from a coroutine such as the collector below.
 */
private suspend fun MonitorEventProfileNotification.getMessage(): String = getString(
    resource = when (this) {
        MonitorEventProfileNotification.MonitorEventSaved -> Res.string.event_saved
        MonitorEventProfileNotification.FailedToLoadMonitorEvent -> Res.string.failed_to_load_event
        MonitorEventProfileNotification.FailedToSaveMonitorEvent -> Res.string.failed_to_save_event
        MonitorEventProfileNotification.FailedToDeleteMonitorEvent -> Res.string.failed_to_delete_event
    }
)

/**
 * Shows the view model's notifications as snackbars and leaves the screen once the event has been
 * saved or deleted; runs until the calling effect is cancelled.
 */
private suspend fun MonitorEventProfileViewModel.contentLaunchedEffect(
    navigator: Navigator,
    snackbarSender: AppSnackbarSender,
) = coroutineScope {
    // Each navigation collector runs in its own child coroutine, so pops happen independently of
    // the snackbar collection below.
    launch { onSaved.collect { navigator.pop() } }
    launch { onDeleted.collect { navigator.pop() } }
    // Runs in the scope's own coroutine and handles notifications one at a time. Each message is
    // resolved and sent before the next is taken, and the notification's level is carried into the
    // snackbar visuals.
    notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
        )
    }
}
