package vet.inpulse.app.shared.analysis.ecg.service.repository

import vet.inpulse.core.models.model.EcgReport

/**
 * Outcome of saving an ECG report
 */
sealed interface SaveEcgReportResult {

    /**
     * Successfully saved ECG report
     * @param report the saved report
     */
    data class Success(val report: EcgReport) : SaveEcgReportResult

    /**
     * Saving failed
     */
    sealed interface Error : SaveEcgReportResult {

        /**
         * Failed to upload the report to the remote
         */
        data class FailedToUploadRemote(val error: Throwable) : Error

        /**
         * Failed to save the report locally
         */
        data class FailedToPersistLocal(val error: Throwable) : Error

        /** The report cannot be saved if no laudist is found*/
        data object LaudistIsEmpty : Error

    }

}
