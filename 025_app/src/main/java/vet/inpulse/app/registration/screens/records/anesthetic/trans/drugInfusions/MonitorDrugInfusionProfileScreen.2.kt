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
 * Maps each profile notification to its localized text. The function is suspend because getString
 * loads the string resource asynchronously. The when has no else branch, so a new notification
 * type fails to compile until it gets a message here.
 */
private suspend fun MonitorDrugInfusionProfileNotification.getMessage(): String = when (this) {
    // The same failed_to_load_drug_infusion string is also used by the list screen's load failure,
    // so changing its wording affects both screens.
    MonitorDrugInfusionProfileNotification.FailedToLoadMonitorDrugInfusion -> getString(Res.string.failed_to_load_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToDeleteMonitorDrugInfusion -> getString(Res.string.failed_to_delete_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion -> getString(Res.string.failed_to_save_drug_infusion)
    MonitorDrugInfusionProfileNotification.FailedToLoadDrugItems -> getString(Res.string.failed_to_load_drugs)
    MonitorDrugInfusionProfileNotification.MonitorDrugInfusionSaved -> getString(Res.string.drug_infusion_saved)
}
