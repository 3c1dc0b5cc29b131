package vet.inpulse.app.registration.viewModels.patients

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Events of the patient profile: loading, saving and deleting the patient, the pickers of owner,
 * species and breed, and the batch export of the patient's ECG exams. Only the saved patient and
 * the finished export are not errors.
 */
sealed interface PatientRegistrationNotification : AppNotification {
    data object FailedToLoadPatient : PatientRegistrationNotification

    data object FailedToSavePatient : PatientRegistrationNotification

    data object FailedToDeletePatient : PatientRegistrationNotification

    data object FailedToLoadOwner : PatientRegistrationNotification

    data object FailedToLoadSpecies : PatientRegistrationNotification

    data object FailedToLoadBreed : PatientRegistrationNotification

    /**
     * INFO level; the error entries keep AppNotification's default level.
     */
    data object PatientSaved : PatientRegistrationNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    /**
     * Also INFO, unlike the empty and failed export outcomes below.
     */
    data object EcgBatchExportSuccess : PatientRegistrationNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object EcgBatchExportNoEcgExams : PatientRegistrationNotification

    data object EcgBatchExportFailed : PatientRegistrationNotification
}
