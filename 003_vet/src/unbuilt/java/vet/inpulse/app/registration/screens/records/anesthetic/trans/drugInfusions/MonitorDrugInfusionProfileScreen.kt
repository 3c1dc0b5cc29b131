/*
 * Turns a profile notification into its localized text by choosing one string resource per case
 * and reading it with the suspending getString, so callers must be in a coroutine.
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
 * The when has no else branch, so every notification case needs its own mapping here, and a new
 * case will not compile until it is added. MonitorDrugInfusionSaved is the only success message;
 * the rest report load, save or delete failures.
 */
internal suspend fun MonitorDrugInfusionProfileNotification.getMessage(): String =
    getString(
        when (this) {
            MonitorDrugInfusionProfileNotification.FailedToLoadMonitorDrugInfusion -> Res.string.failed_to_load_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToDeleteMonitorDrugInfusion -> Res.string.failed_to_delete_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToSaveMonitorDrugInfusion -> Res.string.failed_to_save_drug_infusion
            MonitorDrugInfusionProfileNotification.FailedToLoadDrugItems -> Res.string.failed_to_load_drugs
            MonitorDrugInfusionProfileNotification.MonitorDrugInfusionSaved -> Res.string.drug_infusion_saved
        },
    )
