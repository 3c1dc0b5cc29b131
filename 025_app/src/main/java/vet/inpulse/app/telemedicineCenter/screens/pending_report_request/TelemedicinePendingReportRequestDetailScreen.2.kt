package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_retry_in_seconds
import zalnenex.app.generated.resources.connection_unstable_try_again
import zalnenex.app.generated.resources.exam_already_blocked_for_another_user
import zalnenex.app.generated.resources.exam_data_not_available_on_server
import zalnenex.app.generated.resources.exam_not_found
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_cancel_open_report
import zalnenex.app.generated.resources.failed_to_download_analysis
import zalnenex.app.generated.resources.failed_to_download_record_data
import zalnenex.app.generated.resources.failed_to_download_report_no_data
import zalnenex.app.generated.resources.failed_to_load_report_json
import zalnenex.app.generated.resources.failed_to_lock_open_report
import zalnenex.app.generated.resources.failed_to_lock_report
import zalnenex.app.generated.resources.failed_to_send_report
import zalnenex.app.generated.resources.failed_to_start_analysis
import zalnenex.app.generated.resources.failed_to_toggle_favorite
import zalnenex.app.generated.resources.failed_to_unlock_open_report
import zalnenex.app.generated.resources.failed_to_upload_analysis
import zalnenex.app.generated.resources.failed_to_upload_pdf
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.opening_local_analysis_offline
import zalnenex.app.generated.resources.report_locked_by_other_user
import zalnenex.app.generated.resources.report_request_not_found
import zalnenex.app.generated.resources.send_report_no_connection
import zalnenex.app.generated.resources.server_access_error
import zalnenex.app.generated.resources.start_analysis_no_connection
import zalnenex.app.generated.resources.starting_analysis
import zalnenex.app.generated.resources.unknown_error
import zalnenex.app.generated.resources.user_not_logged_in
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError

/**
 * This maps each notification to a localized message. It is suspend because getString loads
 * resources outside composition. All `when`s here are exhaustive over sealed types, so a new
 * notification or result case fails to compile until it gets a message.
 */
suspend fun BaseTelemedicineRemoteReportNotification.getMessage(): String {
    return when (this) {
        is BaseTelemedicineRemoteReportNotification.FailedToLockReportRequest -> {
            getFailedToLockMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToUnlockReportRequest -> {
            getFailedToUnlockMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToCancelReportRequest -> {
            // Messages with an ApiError cause are built as "<action failed>: <cause>". For
            // example, a cancel rejected with Forbidden shows the cancel-failure text, then ": ",
            // then the forbidden-action text.
            getString(Res.string.failed_to_cancel_open_report) + ": " + getCommonCauseMessage(cause)
        }

        is BaseTelemedicineRemoteReportNotification.FailedToBuildPdf -> when (result) {
            is BuildPdfResult.Failed.FailedToBuildPdf -> getString(Res.string.failed_to_build_pdf)
            BuildPdfResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            BuildPdfResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
            BuildPdfResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
        }
        is BaseTelemedicineRemoteReportNotification.FailedToStartAnalysis -> when (result) {
            StartAnalysisResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            StartAnalysisResult.Failed.UserNotLoggedIn -> getString(Res.string.user_not_logged_in)
            StartAnalysisResult.Failed.NoConnection -> getString(Res.string.start_analysis_no_connection)
            StartAnalysisResult.Failed.FailedToLockReport -> getString(Res.string.failed_to_lock_report)
            StartAnalysisResult.Failed.LockedByOtherUser -> getString(Res.string.report_locked_by_other_user)
            StartAnalysisResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
            StartAnalysisResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
            StartAnalysisResult.Failed.FailedToStartAnalysis -> getString(Res.string.failed_to_start_analysis)
        }
        is BaseTelemedicineRemoteReportNotification.FailedToSendReport -> when (result) {
            SendReportResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
            SendReportResult.Failed.NoConnection -> getString(Res.string.send_report_no_connection)
            is SendReportResult.Failed.FailedToBuildPdf -> when (result.result) {
                is BuildPdfResult.Failed.FailedToBuildPdf -> getString(Res.string.failed_to_build_pdf)
                BuildPdfResult.Failed.FailedToDownloadAnalysis -> getString(Res.string.failed_to_download_analysis)
                BuildPdfResult.Failed.FailedToDownloadRecordData -> getString(Res.string.failed_to_download_record_data)
                BuildPdfResult.Failed.ReportRequestNotFound -> getString(Res.string.report_request_not_found)
                BuildPdfResult.Success -> "?"
            }

            SendReportResult.Failed.FailedToLoadReportJson -> getString(Res.string.failed_to_load_report_json)
            SendReportResult.Failed.FailedToUploadAnalysis -> getString(Res.string.failed_to_upload_analysis)
            SendReportResult.Failed.FailedToUploadPdf -> getString(Res.string.failed_to_upload_pdf)
            is SendReportResult.Failed.FailedToLock -> {
                // A lock failure during send reuses the lock message, so a report held by another
                // user reads the same here as when opening it.
                getFailedToLockMessage(result.cause)
            }
            is SendReportResult.Failed.FailedToSendReport -> {
                // Same "<action>: <cause>" format as cancel and favorite.
                getString(Res.string.failed_to_send_report) + ": " + getCommonCauseMessage(result.cause)
            }
        }

        // These notifications carry no cause, so each maps to a single fixed message.
        BaseTelemedicineRemoteReportNotification.FailedToDownloadReportPdf -> getString(Res.string.failed_to_download_report_no_data)
        BaseTelemedicineRemoteReportNotification.ExamDataNotAvailable -> getString(Res.string.exam_data_not_available_on_server)
        BaseTelemedicineRemoteReportNotification.ConnectionUnstable -> getString(Res.string.connection_unstable_try_again)
        BaseTelemedicineRemoteReportNotification.OpeningLocalAnalysisOffline -> getString(Res.string.opening_local_analysis_offline)

        is BaseTelemedicineRemoteReportNotification.FailedToToggleFavorite -> {
            getString(Res.string.failed_to_toggle_favorite) + ": " + getCommonCauseMessage(cause)
        }
    }
}

private suspend fun getFailedToLockMessage(cause: ApiError<IncloudLockRemoteReportRequestError>): String {
    val baseMsg = getString(Res.string.failed_to_lock_open_report)
    // Only an EndpointError carries a lock-specific cause. Any other ApiError gives null here and
    // falls through to the common cause message.
    val endpointCause = (cause as? ApiError.EndpointError)?.cause
    val causeMsg = when (endpointCause) {
        is IncloudLockRemoteReportRequestError.LockedForOtherUser -> getString(Res.string.exam_already_blocked_for_another_user)
        else -> getCommonCauseMessage(cause)
    }
    return "$baseMsg: $causeMsg"
}

private suspend fun getFailedToUnlockMessage(cause: ApiError<IncloudUnlockRemoteReportRequestError>): String {
    val baseMsg = getString(Res.string.failed_to_unlock_open_report)
    // Same split as the lock case, using the unlock error type. A LockedForOtherUser endpoint
    // cause gets its own text; everything else uses the common cause text.
    val endpointCause = (cause as? ApiError.EndpointError)?.cause
    val causeMsg = when (endpointCause) {
        is IncloudUnlockRemoteReportRequestError.LockedForOtherUser -> getString(Res.string.exam_already_blocked_for_another_user)
        else -> getCommonCauseMessage(cause)
    }
    return "$baseMsg: $causeMsg"
}

/**
 * This is generic over the endpoint error type, so the lock, unlock, cancel, send and favorite
 * paths all share one mapping for errors that are not endpoint-specific.
 */
private suspend fun <E> getCommonCauseMessage(cause: ApiError<E>): String {
    return when {
        // Forbidden and NotFound are compared with `==` as single values. NetworkError is matched
        // with `is` because it is a type. Any other ApiError, including an EndpointError whose
        // cause is not handled above, gets the unknown-error text.
        cause == ApiError.Forbidden -> getString(Res.string.forbidden_action)
        cause == ApiError.NotFound -> getString(Res.string.exam_not_found)
        cause is ApiError.NetworkError -> getString(Res.string.server_access_error)
        else -> getString(Res.string.unknown_error)
    }
}

@Composable
private fun AnalysisRetryBanner(state: AnalysisRetryState, onCancel: () -> Unit) {
    // The banner is hidden only for Idle. When the state turns Idle, AnimatedVisibility still
    // draws its content while the exit animation runs, so the branches below must also handle
    // Idle.
    AnimatedVisibility(visible = state !is AnalysisRetryState.Idle) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The spinner is shown in every visible state, both while starting and while counting
            // down to a retry.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            val text = when (state) {
                AnalysisRetryState.InProgress -> stringResource(Res.string.starting_analysis)
                is AnalysisRetryState.RetryingIn -> stringResource(
                    Res.string.analysis_retry_in_seconds,
                    state.secondsLeft, state.attempt, state.maxAttempts
                )
                // This branch is reached while the banner fades out after the state turns Idle. An
                // empty string keeps the fading row blank. The `when` must cover Idle because it
                // is used as an expression.
                AnalysisRetryState.Idle -> ""
            }
            // Red text marks a pending retry after a failure. The plain in-progress state uses the
            // muted color.
            val color = when (state) {
                is AnalysisRetryState.RetryingIn -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                text = text,
                color = color,
                style = MaterialTheme.typography.bodySmall
            )
            // A cancel button is offered only while waiting for the next retry, not during an
            // attempt that is already running.
            if (state is AnalysisRetryState.RetryingIn) {
                IconButton(onClick = onCancel, modifier = Modifier.size(24.dp)) {
                }
            }
        }
    }
}
