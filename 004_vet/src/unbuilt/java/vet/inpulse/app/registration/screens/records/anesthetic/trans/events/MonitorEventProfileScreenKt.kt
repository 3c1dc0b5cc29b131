/*
 * Turns each profile notification into a localized message from the generated string resources,
 * for display to the user. It is suspend because getString loads resources asynchronously and must
 * be called from a coroutine.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.event_saved
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import zalnenex.app.generated.resources.failed_to_save_event

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileNotification

/**
 * Used as an expression with no else branch, this when compiles only if the four branches cover
 * every notification case.
 */
private suspend fun MonitorEventProfileNotification.getMessage(): String = when (this) {
    MonitorEventProfileNotification.MonitorEventSaved -> getString(Res.string.event_saved)
    MonitorEventProfileNotification.FailedToLoadMonitorEvent -> getString(Res.string.failed_to_load_event)
    MonitorEventProfileNotification.FailedToSaveMonitorEvent -> getString(Res.string.failed_to_save_event)
    MonitorEventProfileNotification.FailedToDeleteMonitorEvent -> getString(Res.string.failed_to_delete_event)
}
