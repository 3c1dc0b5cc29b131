package vet.inpulse.app.registration.viewModels.patients

/**
 * Progress of the batch export of a patient's ECG exams: idle, or exporting the [current] record
 * (1-based) of [total].
 */
sealed interface PatientBatchExportState {
    data object Idle : PatientBatchExportState

    /**
     * current runs from 1 to total, e.g. 3 of 5.
     */
    data class InProgress(val current: Int, val total: Int) : PatientBatchExportState
}
