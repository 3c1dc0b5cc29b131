/*
 * Turns each profile screen notification into a localized message by picking its string resource
 * and resolving it through Compose resources.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.event_saved
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import zalnenex.app.generated.resources.failed_to_save_event

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileNotification

private suspend fun MonitorEventProfileNotification.getMessage(): String {
    // The when is used as a value with no else branch, so adding a notification case fails to
    // compile until it is mapped here.
    val message = when (this) {
        MonitorEventProfileNotification.MonitorEventSaved -> {
            Res.string.event_saved
        }

        MonitorEventProfileNotification.FailedToSaveMonitorEvent -> {
            Res.string.failed_to_save_event
        }

        MonitorEventProfileNotification.FailedToDeleteMonitorEvent -> {
            Res.string.failed_to_delete_event
        }

        MonitorEventProfileNotification.FailedToLoadMonitorEvent -> {
            Res.string.failed_to_load_event
        }
    }
    // getString suspends while it resolves the resource for the current environment, which is why
    // this function is suspend.
    return getString(resource = message)
}
