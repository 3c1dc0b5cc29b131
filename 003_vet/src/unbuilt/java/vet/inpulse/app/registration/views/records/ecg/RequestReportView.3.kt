/*
 * Turns the outcomes of sending an exam and requesting a remote report into localized error text,
 * and picks the label for each step of that flow from the step's CircleState. The two message
 * functions are composables because they read string resources through stringResource. The label
 * helpers are plain functions: they take texts the caller has already resolved, plus a State whose
 * current value they read once per call. Each helper treats one CircleState as impossible for its
 * step and throws on it.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.an_unexpected_error_occurred
import zalnenex.app.generated.resources.api_error_forbidden
import zalnenex.app.generated.resources.api_error_not_found
import zalnenex.app.generated.resources.api_error_parse_error
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.device_not_found
import zalnenex.app.generated.resources.error_telemedicine_center_not_found
import zalnenex.app.generated.resources.error_telemedicine_center_not_part_of_organization
import zalnenex.app.generated.resources.failed_to_request_report
import zalnenex.app.generated.resources.failed_to_synchronize_exam
import zalnenex.app.generated.resources.record_data_url_not_found
import zalnenex.app.generated.resources.record_has_no_patient_linked
import zalnenex.app.generated.resources.record_has_no_species_linked
import zalnenex.app.generated.resources.record_not_found
import zalnenex.app.generated.resources.report_already_requested
import zalnenex.app.generated.resources.unauthorized_access
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause

@Composable
private fun getSendExamResultErrorMessage(
    result: SyncProgress,
): String {
    // Only a Failed progress produces a message. A NETWORK cause asks the user to check their
    // connection, and any other cause gets the generic sync-failure text.
    when (result) {
        is SyncProgress.Failed -> {
            return when (result.cause) {
                SyncErrorCause.NETWORK -> stringResource(Res.string.check_your_internet_connection)
                else -> stringResource(Res.string.failed_to_synchronize_exam)
            }
        }
        else -> {
            // Every progress other than Failed yields an empty string, so callers should read an
            // empty result as nothing to show.
            return ""
        }
    }
}

@Composable
fun getRequestErrorMessage(
    error: ApiError<IncloudRequestRemoteReportResponse.Error>,
): String {
    // The base text is always the prefix, whatever the error.
    val baseMsg = stringResource(Res.string.failed_to_request_report)
    // The safe cast leaves cause null for every error that is not an EndpointError. It is only
    // read inside the EndpointError branch below.
    val cause = (error as? ApiError.EndpointError)?.cause
    // Both this when and the nested one are expressions with no else branch. Adding a new ApiError
    // or response Error subtype therefore stops compilation until it is mapped here.
    val causeMsg = when (error) {
        is ApiError.EndpointError -> {
            when (cause) {
                is IncloudRequestRemoteReportResponse.Error.RecordHasNoPatient -> stringResource(Res.string.record_has_no_patient_linked)
                is IncloudRequestRemoteReportResponse.Error.RecordPatientHasNoSpecies -> stringResource(Res.string.record_has_no_species_linked)
                is IncloudRequestRemoteReportResponse.Error.DeviceNotFound -> stringResource(Res.string.device_not_found)
                is IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotFound -> stringResource(Res.string.error_telemedicine_center_not_found)
                is IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotPartOfOrganization -> stringResource(Res.string.error_telemedicine_center_not_part_of_organization)
                is IncloudRequestRemoteReportResponse.Error.RecordNotFound -> stringResource(Res.string.record_not_found)
                is IncloudRequestRemoteReportResponse.Error.RecordDataUrlNotFound -> stringResource(Res.string.record_data_url_not_found)
                is IncloudRequestRemoteReportResponse.Error.AlreadyRequested -> stringResource(Res.string.report_already_requested)
                // An EndpointError that carries no cause falls back to the generic
                // unexpected-error text.
                null -> stringResource(Res.string.an_unexpected_error_occurred)
            }
        }
        ApiError.Unauthorized -> stringResource(Res.string.unauthorized_access)
        ApiError.NotFound -> stringResource(Res.string.api_error_not_found)
        ApiError.Forbidden -> stringResource(Res.string.api_error_forbidden)
        ApiError.ParseError -> stringResource(Res.string.api_error_parse_error)
        is ApiError.NetworkError -> stringResource(Res.string.check_your_internet_connection)
        is ApiError.OtherError -> stringResource(Res.string.an_unexpected_error_occurred)
    }
    // The result is, for example, the failed-to-request-report text, a colon and a space, then the
    // record-not-found text.
    return "$baseMsg: $causeMsg"
}

// Label helpers: pick the step label from the current circle state.
private fun chooseTelemedicineCenterLabel(
    selectedCenterText: String,
    telemedicineCenterText: String,
    selectTelemedicineCenterCircleState: State<CircleState>,
): String {
    // Success shows the chosen center's text. Waiting, Running and Error all show the generic
    // telemedicine-center text.
    return when (selectTelemedicineCenterCircleState.value) {
        CircleState.Success -> selectedCenterText
        // error() throws IllegalStateException, so this step's state must never be Idle when its
        // label is built.
        CircleState.Idle -> error("Should not be idle here")
        CircleState.Waiting -> telemedicineCenterText
        CircleState.Running -> telemedicineCenterText
        CircleState.Error -> telemedicineCenterText
    }
}

private fun chooseSendExamLabel(
    sendText: String,
    sendingExamText: String,
    examSentText: String,
    sendingExamCircleState: State<CircleState>,
): String {
    // Idle offers the send action. Error keeps the in-progress text, the same as Running.
    return when (sendingExamCircleState.value) {
        CircleState.Success -> examSentText
        CircleState.Idle -> sendText
        // Waiting is not a valid state for the send step, and reaching it throws
        // IllegalStateException.
        CircleState.Waiting -> error("Should not be waiting here")
        CircleState.Running -> sendingExamText
        CircleState.Error -> sendingExamText
    }
}

private fun chooseRequestReportLabel(
    requestReportText: String,
    requestingReportText: String,
    reportRequestedText: String,
    requestCircleState: State<CircleState>,
): String {
    // This follows the send-step pattern: Idle offers the request, Running and Error show the
    // in-progress text, and Success shows the requested text.
    return when (requestCircleState.value) {
        CircleState.Success -> reportRequestedText
        CircleState.Idle -> requestReportText
        // Waiting throws here as well, so the request step must never be left waiting while this
        // label is built.
        CircleState.Waiting -> error("Should not be waiting here")
        CircleState.Running -> requestingReportText
        CircleState.Error -> requestingReportText
    }
}
