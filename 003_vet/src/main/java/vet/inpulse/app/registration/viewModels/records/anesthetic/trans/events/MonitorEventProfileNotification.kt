package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the monitor event profile; saving is a confirmation, the rest are errors.
 */
sealed interface MonitorEventProfileNotification : AppNotification {
    /**
     * Failure members keep the AppNotification default level.
     */
    data object FailedToLoadMonitorEvent : MonitorEventProfileNotification

    data object FailedToSaveMonitorEvent : MonitorEventProfileNotification

    data object FailedToDeleteMonitorEvent : MonitorEventProfileNotification

    /**
     * Saving is the only informational event here.
     */
    data object MonitorEventSaved : MonitorEventProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
