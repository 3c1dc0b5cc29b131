package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.event_saved
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import zalnenex.app.generated.resources.failed_to_save_event
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileNotification

/**
 * Resolves a profile notification to its localized text; suspends because resources load
 * asynchronously. The when has no else, so a new notification type will not compile until it is
 * mapped here.
 */
private suspend fun MonitorEventProfileNotification.getMessage(): String = getString(
    resource = when (this) {
        MonitorEventProfileNotification.MonitorEventSaved -> Res.string.event_saved
        MonitorEventProfileNotification.FailedToLoadMonitorEvent -> Res.string.failed_to_load_event
        MonitorEventProfileNotification.FailedToSaveMonitorEvent -> Res.string.failed_to_save_event
        MonitorEventProfileNotification.FailedToDeleteMonitorEvent -> Res.string.failed_to_delete_event
    }
)
