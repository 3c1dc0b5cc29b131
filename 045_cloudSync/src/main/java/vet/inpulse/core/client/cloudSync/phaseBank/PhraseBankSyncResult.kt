/*
 * Closed set of sync outcomes: Success variants say which way data moved or that nothing changed,
 * and a when over them can be exhaustive.
 */
package vet.inpulse.core.client.cloudSync.phaseBank

sealed interface PhraseBankSyncResult {

    sealed interface Success: PhraseBankSyncResult {
        data object Uploaded : Success
        data object Downloaded : Success
        data object NoChanges: Success
    }


    sealed interface Failure: PhraseBankSyncResult {
        /**
         * May be null, so a failure can be reported without any exception.
         */
        val error: Throwable?
        data class OtherError(override val error: Throwable?) : Failure
        data class IOError(override val error: Throwable?) : Failure
        data class DownloadingError(override val error: Throwable?) : Failure
        data class UploadingError(override val error: Throwable?) : Failure
    }

}
