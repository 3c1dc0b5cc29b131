package vet.inpulse.app.root.screens.orgDashboard

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_deleting_image
import zalnenex.app.generated.resources.error_loading_org_info
import zalnenex.app.generated.resources.error_saving_image
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.OrgDashboardControlNotification

/**
 * Maps each notification to its localized text. The when has no else branch, so adding a
 * notification case without a message here fails compilation. getString is suspend, so callers
 * must run inside a coroutine.
 */
private suspend fun OrgDashboardControlNotification.getMessage(): String {
    return when (this) {
        OrgDashboardControlNotification.FailedToDeleteLogo -> getString(Res.string.error_deleting_image)
        OrgDashboardControlNotification.FailedToSaveLogo -> getString(Res.string.error_saving_image)
        OrgDashboardControlNotification.FailedToLoadOrgInfos -> getString(Res.string.error_loading_org_info)
    }
}
