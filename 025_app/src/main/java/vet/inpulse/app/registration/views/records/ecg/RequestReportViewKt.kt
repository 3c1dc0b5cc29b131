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

/**
 * Outside the `Failed` state it returns an empty string, so callers get no message text rather
 * than null.
 */
@Composable
private fun getSendExamResultErrorMessage(result: SyncProgress): String =
    when (result) {
        is SyncProgress.Failed -> {
            when (result.cause) {
                SyncErrorCause.NETWORK -> stringResource(Res.string.unauthorized_access)
                else -> stringResource(Res.string.failed_to_synchronize_exam)
            }
        }
        else -> ""
    }

// Prefixes the generic failure text with a message describing the specific cause.
@Composable
fun getRequestErrorMessage(error: ApiError<IncloudRequestRemoteReportResponse.Error>): String {
    val baseMsg = stringResource(Res.string.failed_to_request_report)
    // The safe cast yields a nullable cause, which is why the inner `when` needs a `null` branch
    // even though it lists every error subtype it handles.
    val endpointCause =
        (error as? ApiError.EndpointError)?.cause
    // Every `ApiError` branch returns a string, so adding a new subtype or endpoint error makes
    // this `when` fail to compile until it is mapped.
    val causeMsg = when (error) {
        is ApiError.Unauthorized -> stringResource(Res.string.unauthorized_access)
        is ApiError.NotFound -> stringResource(Res.string.api_error_not_found)
        is ApiError.Forbidden -> stringResource(Res.string.api_error_forbidden)
        is ApiError.ParseError -> stringResource(Res.string.api_error_parse_error)
        is ApiError.NetworkError -> stringResource(Res.string.check_your_internet_connection)
        is ApiError.OtherError -> stringResource(Res.string.an_unexpected_error_occurred)
        is ApiError.EndpointError -> when (endpointCause) {
            is IncloudRequestRemoteReportResponse.Error.RecordNotFound -> stringResource(Res.string.record_not_found)
            is IncloudRequestRemoteReportResponse.Error.AlreadyRequested -> stringResource(Res.string.report_already_requested)
            is IncloudRequestRemoteReportResponse.Error.DeviceNotFound -> stringResource(Res.string.device_not_found)
            is IncloudRequestRemoteReportResponse.Error.RecordDataUrlNotFound -> stringResource(Res.string.record_data_url_not_found)
            is IncloudRequestRemoteReportResponse.Error.RecordHasNoPatient -> stringResource(Res.string.record_has_no_patient_linked)
            is IncloudRequestRemoteReportResponse.Error.RecordPatientHasNoSpecies -> stringResource(Res.string.record_has_no_species_linked)
            is IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotFound -> stringResource(Res.string.error_telemedicine_center_not_found)
            is IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotPartOfOrganization -> stringResource(Res.string.error_telemedicine_center_not_part_of_organization)
            // Reached only when the error is an `EndpointError` whose cast cause is null. It falls
            // back to the same text as `OtherError`.
            null -> stringResource(Res.string.an_unexpected_error_occurred)
        }
    }
    // Always yields "<base>: <cause>", one colon and a space, so even unmapped causes keep the
    // generic failure prefix.
    return "$baseMsg: $causeMsg"
}

// Button labels picked from the state of the matching progress circle.
private fun selectTelemedicineCenterText(
    selectedCenterText: String,
    telemedicineCenterText: String,
    selectTelemedicineCenterCircleState: State<CircleState>
) = when (selectTelemedicineCenterCircleState.value) {
    // Until a center is chosen, Running, Waiting and Error all keep the prompt label. Only Success
    // shows the chosen center's text.
    CircleState.Running, CircleState.Waiting, CircleState.Error -> telemedicineCenterText
    CircleState.Success -> selectedCenterText
    // Throws IllegalStateException, so this circle must never be Idle when the label is computed.
    CircleState.Idle -> error("Should not be idle here")
}

private fun sendExamButtonText(
    sendText: String,
    sendingExamText: String,
    examSentText: String,
    sendingExamCircleState: State<CircleState>
) = when (sendingExamCircleState.value) {
    // Error keeps the in-progress label rather than reverting to the send label.
    CircleState.Running, CircleState.Error -> sendingExamText
    CircleState.Success -> examSentText
    CircleState.Idle -> sendText
    // Throws IllegalStateException. This circle is expected to go straight from Idle to Running,
    // never Waiting.
    CircleState.Waiting -> error("Should not be waiting here")
}

private fun requestReportButtonText(
    requestReportText: String,
    requestingReportText: String,
    reportRequestedText: String,
    requestCircleState: State<CircleState>
) = when (requestCircleState.value) {
    // Error keeps the in-progress label rather than reverting to the request label.
    CircleState.Running, CircleState.Error -> requestingReportText
    CircleState.Success -> reportRequestedText
    CircleState.Idle -> requestReportText
    // Throws IllegalStateException. This circle is never expected to be Waiting when the label is
    // computed.
    CircleState.Waiting -> error("Should not be waiting here")
}
