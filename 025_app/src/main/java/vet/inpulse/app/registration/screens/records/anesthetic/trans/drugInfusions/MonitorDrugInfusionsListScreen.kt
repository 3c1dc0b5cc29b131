package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.drug_infusion_deleted
import zalnenex.app.generated.resources.drug_infusion_restored
import zalnenex.app.generated.resources.failed_to_delete_drug_infusion
import zalnenex.app.generated.resources.failed_to_load_drug_infusion
import zalnenex.app.generated.resources.failed_to_restore_drug_infusion

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListNotification

/**
 * Maps each list notification to its localized text, loaded through the suspending getString. With
 * no else branch, adding a notification type forces a matching message here.
 */
private suspend fun MonitorDrugInfusionsListNotification.getMessage(): String = when (this) {
    // Reuses the profile screen's single-item load message even though this case covers loading
    // the whole list.
    MonitorDrugInfusionsListNotification.FailedToLoadMonitorDrugInfusions -> getString(Res.string.failed_to_load_drug_infusion)
    MonitorDrugInfusionsListNotification.FailedToDeleteMonitorDrugInfusion -> getString(Res.string.failed_to_delete_drug_infusion)
    MonitorDrugInfusionsListNotification.FailedToRestoreMonitorDrugInfusion -> getString(Res.string.failed_to_restore_drug_infusion)
    MonitorDrugInfusionsListNotification.MonitorDrugInfusionRestored -> getString(Res.string.drug_infusion_restored)
    MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted -> getString(Res.string.drug_infusion_deleted)
}
