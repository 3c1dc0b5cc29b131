/*
 * Result of starting an analysis: Success, or one of six Failed objects that carry no detail and
 * are matched exhaustively.
 */
package vet.inpulse.app.telemedicineCenter.service

sealed interface StartAnalysisResult {

    data object Success : StartAnalysisResult

    sealed interface Failed : StartAnalysisResult {

        data object ReportRequestNotFound : Failed

        data object UserNotLoggedIn : Failed

        data object FailedToLockReport : Failed

        /**
         * Kept apart from FailedToLockReport: this case names the lock being held by another user.
         */
        data object LockedByOtherUser : Failed

        data object FailedToDownloadRecordData : Failed

        data object FailedToStartAnalysis : Failed
    }
}
