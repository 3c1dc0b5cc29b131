/*
 * Maps each events list notification to a localized message, which the list's snackbar collector
 * uses for both plain and undo snackbars.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.event_deleted
import zalnenex.app.generated.resources.event_restored
import zalnenex.app.generated.resources.failed_to_delete_event
import zalnenex.app.generated.resources.failed_to_load_event
import zalnenex.app.generated.resources.failed_to_restore_event

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListNotification

internal suspend fun MonitorEventsListNotification.getMessage(): String {
    // This is an exhaustive when expression, so a new notification case must get a resource here
    // or the build fails. Delete failures share the failed_to_delete_event string with the profile
    // screen's mapping.
    val message = when (this) {
        MonitorEventsListNotification.FailedToLoadMonitorEvents -> {
            Res.string.failed_to_load_event
        }

        MonitorEventsListNotification.FailedToDeleteMonitorEvent -> {
            Res.string.failed_to_delete_event
        }

        MonitorEventsListNotification.FailedToRestoreMonitorEvent -> {
            Res.string.failed_to_restore_event
        }

        MonitorEventsListNotification.MonitorEventDeleted -> {
            Res.string.event_deleted
        }

        MonitorEventsListNotification.MonitorEventRestored -> {
            Res.string.event_restored
        }
    }
    // Resolution is suspending, so callers must run inside a coroutine.
    return getString(resource = message)
}
