/*
 * Declares the drug infusion profile's notifications as singleton data objects under one sealed
 * interface, so a when over them can be exhaustive.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the drug infusion profile; saving is a confirmation, the rest are errors.
 */
sealed interface MonitorDrugInfusionProfileNotification : AppNotification {
    data object FailedToLoadDrugItems : MonitorDrugInfusionProfileNotification

    data object FailedToLoadMonitorDrugInfusion : MonitorDrugInfusionProfileNotification

    data object FailedToSaveMonitorDrugInfusion : MonitorDrugInfusionProfileNotification

    data object FailedToDeleteMonitorDrugInfusion : MonitorDrugInfusionProfileNotification

    /**
     * Overrides level to INFO; the other four objects keep the level AppNotification supplies.
     */
    data object MonitorDrugInfusionSaved : MonitorDrugInfusionProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
