/*
 * Maps each notification from the drug infusion profile view model to a localized message. It
 * picks a string resource for the notification and loads its text.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.drug_infusion_saved
import zalnenex.app.generated.resources.failed_to_delete_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drugs
import zalnenex.app.generated.resources.failed_to_save_drug_infusion
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileNotification

/**
 * Suspends because getString loads the resource asynchronously, so it must be called from a
 * coroutine. Being private, it can only be used within this file.
 */
private suspend fun MonitorDrugInfusionProfileNotification.getMessage(): String {
    return getString(
        resource = when (this) {
            MonitorDrugInfusionProfileNotification.FailedToLoadMonitorDrugInfusion -> Res.string.failed_to_load_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToDeleteMonitorDrugInfusion -> Res.string.failed_to_delete_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion -> Res.string.failed_to_save_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToLoadDrugItems -> Res.string.failed_to_load_drugs
            // The only non-failure case: a successful save maps to its confirmation text.
            MonitorDrugInfusionProfileNotification.MonitorDrugInfusionSaved -> Res.string.drug_infusion_saved
        }
    )
}
