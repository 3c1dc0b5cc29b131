package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the drug infusions list of an anesthetic record; deletion and restore are confirmations,
 * the rest are errors.
 */
sealed interface MonitorDrugInfusionsListNotification : AppNotification {
    /**
     * Failure members keep the AppNotification default level.
     */
    data object FailedToLoadMonitorDrugInfusions : MonitorDrugInfusionsListNotification

    data object FailedToDeleteMonitorDrugInfusion : MonitorDrugInfusionsListNotification

    data object FailedToRestoreMonitorDrugInfusion : MonitorDrugInfusionsListNotification

    /**
     * Deleting and restoring are confirmations, so both use INFO.
     */
    data object MonitorDrugInfusionDeleted : MonitorDrugInfusionsListNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object MonitorDrugInfusionRestored : MonitorDrugInfusionsListNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
