/*
 * Turns each drug infusion list notification into its user-facing message, with one string
 * resource per notification case.
 */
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
 * Resolves the localized text for a list notification. It is suspend because Compose resources
 * getString loads strings asynchronously, so callers must run it from a coroutine.
 */
internal suspend fun MonitorDrugInfusionsListNotification.getMessage() = getString(
    resource = when(this) {
        // The when has no else branch, so it must name every notification case, and a new case
        // fails to compile until it gets a string here. This load failure uses the same resource
        // as the profile screen's load failure.
        MonitorDrugInfusionsListNotification.FailedToLoadMonitorDrugInfusions -> Res.string.failed_to_load_drug_infusion
        // Shares the delete-failure string with the profile screen, so changing that resource
        // changes both messages.
        MonitorDrugInfusionsListNotification.FailedToDeleteMonitorDrugInfusion -> Res.string.failed_to_delete_drug_infusion
        MonitorDrugInfusionsListNotification.FailedToRestoreMonitorDrugInfusion -> Res.string.failed_to_restore_drug_infusion
        // The two success cases map to confirmation strings.
        MonitorDrugInfusionsListNotification.MonitorDrugInfusionRestored -> Res.string.drug_infusion_restored
        MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted -> Res.string.drug_infusion_deleted
    }
)
