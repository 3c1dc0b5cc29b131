package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Failures around a telemedicine center's logo, and the refusal to open a section that needs
 * premium privileges.
 */
sealed interface TelemedicineCenterDetailsNotification : AppNotification {
    /**
     * The logo objects name the failing step (delete, save or upload). Any other failure goes
     * through Error with its own text.
     */
    data object FailedToDeleteLogo : TelemedicineCenterDetailsNotification
    data object FailedToSaveLogo : TelemedicineCenterDetailsNotification
    data object FailedToUploadLogo : TelemedicineCenterDetailsNotification
    data object NoPrivileges : TelemedicineCenterDetailsNotification

    /** A failure described by its own text. */
    data class Error(val message: String) : TelemedicineCenterDetailsNotification
}
