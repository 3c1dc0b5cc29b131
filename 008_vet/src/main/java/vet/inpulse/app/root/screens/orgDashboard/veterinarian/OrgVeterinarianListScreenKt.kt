/*
 * Maps each veterinarian-detail notification to localized message text.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.org_failed_to_load_vets_list

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianDetailNotification

/**
 * Suspends because getString reads resources; the exhaustive when needs a branch for every new
 * notification case.
 */
internal suspend fun OrgVeterinarianDetailNotification.getMessage(): String = when (this) {
    OrgVeterinarianDetailNotification.FailedToLoadVeterinariansList -> getString(Res.string.org_failed_to_load_vets_list)
}
