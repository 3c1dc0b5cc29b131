package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Outcomes of editing or removing a cardiologist of a telemedicine center; the successes and the
 * errors share this one type.
 */
sealed interface TelemedicineCardiologistDetailNotification : AppNotification {
    data object PermissionUpdated : TelemedicineCardiologistDetailNotification
    data object CardiologistRemoved : TelemedicineCardiologistDetailNotification

    /**
     * Everything from here on is an error. The two objects above are the only successes, so
     * anything switching on this type must tell them apart case by case.
     */
    data object NotAnAdmin : TelemedicineCardiologistDetailNotification
    data object LastAdmin : TelemedicineCardiologistDetailNotification
    data object InvalidPermission : TelemedicineCardiologistDetailNotification
    data object FailedToLoad : TelemedicineCardiologistDetailNotification
    data object CenterNotFound : TelemedicineCardiologistDetailNotification
    data object UserNotInCenter : TelemedicineCardiologistDetailNotification
    data object CardiologistNotFound : TelemedicineCardiologistDetailNotification
}
