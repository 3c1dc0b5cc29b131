/*
 * Describes each possible outcome of saving an ECG report: a full success, a report kept only
 * locally after the remote step failed, or one of the cases grouped under the sealed Error.
 */
package vet.inpulse.app.shared.analysis.ecg.service.repository

import vet.inpulse.core.models.model.EcgReport

sealed interface SaveEcgReportResult {
    data class Success(val report: EcgReport) : SaveEcgReportResult

    data class SavedLocallyOnly(
        val report: EcgReport,
        val remoteError: Throwable,
    ) : SaveEcgReportResult

    sealed interface Error : SaveEcgReportResult {
        data object LaudistIsEmpty : Error

        data class FailedToPersistLocal(
            val error: Throwable,
        ) : Error

        data class FailedToUploadRemote(
            val error: Throwable,
        ) : Error

        /**
         * remoteError is nullable, so a local failure can be reported with no remote error beside
         * it.
         */
        data class FailedToSave(
            val localError: Throwable,
            val remoteError: Throwable?,
        ) : Error
    }
}
