/*
 * Maps each veterinarian detail notification to its user-facing text by suspending to read the
 * matching localized string resource.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.org_failed_to_load_vets_list
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianDetailNotification

/**
 * The when has no else branch, so adding a notification case stops compilation until it gets a
 * message.
 */
internal suspend fun OrgVeterinarianDetailNotification.getMessage(): String = when (this) {
    OrgVeterinarianDetailNotification.FailedToLoadVeterinariansList -> getString(Res.string.org_failed_to_load_vets_list)
}
