package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the monitor events list of an anesthetic record; deletion and restore are
 * confirmations, the rest are errors.
 */
sealed interface MonitorEventsListNotification : AppNotification {
    /**
     * Failure members keep the AppNotification default level.
     */
    data object FailedToLoadMonitorEvents : MonitorEventsListNotification

    data object FailedToDeleteMonitorEvent : MonitorEventsListNotification

    data object FailedToRestoreMonitorEvent : MonitorEventsListNotification

    /**
     * Deleting and restoring are confirmations, so both use INFO.
     */
    data object MonitorEventDeleted : MonitorEventsListNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object MonitorEventRestored : MonitorEventsListNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
