/*
 * Turns each monitor events list notification into a localized message string, loaded through a
 * suspending resource lookup.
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

/**
 * The when has no else branch, so it compiles only while these five cases cover every
 * MonitorEventsListNotification value. A new value must get its own string here. Because the
 * function is suspend, it has to be called from a coroutine.
 */
private suspend fun MonitorEventsListNotification.getMessage(): String = getString(
    resource = when (this) {
        MonitorEventsListNotification.MonitorEventDeleted -> Res.string.event_deleted
        MonitorEventsListNotification.FailedToDeleteMonitorEvent -> Res.string.failed_to_delete_event
        MonitorEventsListNotification.FailedToLoadMonitorEvents -> Res.string.failed_to_load_event
        MonitorEventsListNotification.MonitorEventRestored -> Res.string.event_restored
        MonitorEventsListNotification.FailedToRestoreMonitorEvent -> Res.string.failed_to_restore_event
    }
)
