/*
 * Describes the outcome of starting an analysis as Success or one of several Failed objects. None
 * of the Failed objects carries data, so a caller can tell which step failed but not the
 * underlying error.
 */
package vet.inpulse.app.telemedicineCenter.service

sealed interface StartAnalysisResult {
    data object Success : StartAnalysisResult

    sealed interface Failed : StartAnalysisResult {
        data object ReportRequestNotFound : Failed
        data object UserNotLoggedIn : Failed

        data object NoConnection : Failed
        data object FailedToLockReport : Failed
        data object LockedByOtherUser : Failed
        data object FailedToDownloadRecordData : Failed
        data object FailedToDownloadAnalysis : Failed
        data object FailedToStartAnalysis : Failed
    }
}
