/*
 * Registers a logger module for the organisation dashboard screen and holds two private helpers.
 * One turns each dashboard notification into a localized message through a suspending resource
 * lookup. The other formats a document number for display.
 */
package vet.inpulse.app.root.screens.orgDashboard

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_deleting_image
import zalnenex.app.generated.resources.error_loading_org_info
import zalnenex.app.generated.resources.error_saving_image
import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.OrgDashboardControlNotification
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val orgControlDashboard: LoggerModule = InpulseLogger.register("orgControlDashboard")

/**
 * getString suspends, so this only runs inside a coroutine; the when has no else branch, so a new
 * notification type must get its own case here.
 */
private suspend fun OrgDashboardControlNotification.getMessage(): String = when (this) {
    OrgDashboardControlNotification.FailedToLoadOrgInfos -> getString(Res.string.error_loading_org_info)
    OrgDashboardControlNotification.FailedToSaveLogo -> getString(Res.string.error_saving_image)
    OrgDashboardControlNotification.FailedToDeleteLogo -> getString(Res.string.error_deleting_image)
}

// A 14-digit document is shown as XX.XXX.XXX/XXXX-XX; anything else is returned unchanged.
private fun formatDocument(document: String?): String {
    // Null or blank input gives an empty string, not the input itself.
    if (document.isNullOrBlank()) return ""
    val digits = document.filter { it.isDigit() }
    // Punctuation is dropped before counting, so "12.345.678/0001-90" has 14 digits and is
    // reformatted; 13 digits return the input as given.
    return if (digits.length == 14) {
        digits.replace(Regex("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})"), "$1.$2.$3/$4-$5")
    } else document
}
