/*
 * Turns ECG report-request and exam-sync state into user-facing text and Compose UI. The error
 * helpers map SyncProgress failures and ApiError values to localized strings through
 * stringResource. The three label helpers pick a button label from a CircleState held in a State,
 * and they throw on states their caller must never pass. Each composable checks the
 * RequestReportState it receives and draws only for the variants it handles: the center list, the
 * center-selection error row, the checkout view, and the requested or failed content inside an
 * AnimatedContentScope. Nothing here keeps state of its own, so callers pass the current state and
 * callbacks on each recomposition.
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
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.select_telemedicine_center
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.no_telemedicine_center_available
import zalnenex.app.generated.resources.no_telemedicine_centers_linked_to_this_org
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.material3.Button

/**
 * Returns text only for SyncProgress.Failed. Any other progress value gives an empty string, so
 * nothing readable appears unless the sync has failed.
 */
@Composable
private fun getSendExamResultErrorMessage(result: SyncProgress): String =
    when (result) {
        is SyncProgress.Failed -> {
            // Only the NETWORK cause gets its own connectivity hint. Every other SyncErrorCause
            // falls back to the generic synchronization-failure message.
            when (result.cause) {
                SyncErrorCause.NETWORK -> stringResource(Res.string.check_your_internet_connection)
                else -> stringResource(Res.string.failed_to_synchronize_exam)
            }
        }
        else -> ""
    }

// Prefixes the generic failure text with a message describing the specific cause.
@Composable
fun getRequestErrorMessage(error: ApiError<IncloudRequestRemoteReportResponse.Error>): String {
    // stringResource is itself composable, so this and every other lookup must run during
    // composition. That is why the function carries @Composable and can't be called from a plain
    // callback.
    val baseMsg = stringResource(Res.string.failed_to_request_report)
    // The safe cast yields the endpoint-specific cause only for EndpointError and null for every
    // other subtype. It is read only inside the EndpointError branch below.
    val endpointCause =
        (error as? ApiError.EndpointError)?.cause
    // Each transport-level ApiError subtype maps directly to one message. EndpointError defers to
    // the endpoint's own cause so the user sees which server-side check rejected the request.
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
            // A null cause inside an EndpointError gets the same generic unexpected-error text as
            // OtherError.
            null -> stringResource(Res.string.an_unexpected_error_occurred)
        }
    }
    // The base and cause strings are joined with a colon and a space, so the result always has the
    // form "<base>: <cause>", even when the cause is only the generic fallback.
    return "$baseMsg: $causeMsg"
}

// Button labels picked from the state of the matching progress circle.
private fun selectTelemedicineCenterText(
    selectedCenterText: String,
    telemedicineCenterText: String,
    selectTelemedicineCenterCircleState: State<CircleState>
) = when (selectTelemedicineCenterCircleState.value) {
    // While the selection step is running, waiting or has failed, the generic center label is
    // shown. Only after Success does the caller's selected-center text replace it.
    CircleState.Running, CircleState.Waiting, CircleState.Error -> telemedicineCenterText
    CircleState.Success -> selectedCenterText
    // Idle throws IllegalStateException through error(), so callers must not ask for this label
    // before the selection circle has left Idle.
    CircleState.Idle -> error("Should not be idle here")
}

/**
 * Unlike the selection label, Idle is valid here and shows the initial send text. Waiting is the
 * state that throws instead.
 */
private fun sendExamButtonText(
    sendText: String,
    sendingExamText: String,
    examSentText: String,
    sendingExamCircleState: State<CircleState>
) = when (sendingExamCircleState.value) {
    // Error keeps the in-progress label rather than a distinct failure label, so a failed send
    // reads the same as a running one.
    CircleState.Running, CircleState.Error -> sendingExamText
    CircleState.Success -> examSentText
    CircleState.Idle -> sendText
    CircleState.Waiting -> error("Should not be waiting here")
}

/**
 * Follows the same mapping as sendExamButtonText. Idle gives the initial request label, Running
 * and Error give the in-progress label, Success gives the done label, and Waiting throws.
 */
private fun requestReportButtonText(
    requestReportText: String,
    requestingReportText: String,
    reportRequestedText: String,
    requestCircleState: State<CircleState>
) = when (requestCircleState.value) {
    CircleState.Running, CircleState.Error -> requestingReportText
    CircleState.Success -> reportRequestedText
    CircleState.Idle -> requestReportText
    CircleState.Waiting -> error("Should not be waiting here")
}

// List of telemedicine centers shown inside the animated content: a title line, then one
// item per center, each wired to the selection callback.
@OptIn(ExperimentalUuidApi::class)
@Composable
private fun TelemedicineCenterList(
    requestReportState: RequestReportState,
    onSelectTelemedicineCenterRequest: (Uuid) -> Unit,
    selectedTelemedicineCenter: State<Uuid>,
    animatedContentScope: AnimatedContentScope,
    telemedCenters: List<TelemedicineCenterItem>,
) {
    // An empty list draws nothing at all, not even the title line.
    if (telemedCenters.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(Res.string.select_telemedicine_center),
                modifier = Modifier.fillMaxWidth().padding(start = 32.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Items are drawn in list order. Each one compares its own center id with the selected
            // id to decide whether it shows as selected.
            telemedCenters.forEach { itemState ->
                val center = itemState.center
                val alreadyRequested = itemState.alreadyRequested
                // Items accept clicks only while the state is SelectTelemedicineCenter.Loaded or
                // WaitingCheckout, so picking a center stays possible at checkout time. A click
                // forwards the center's id to onSelectTelemedicineCenterRequest.
                TelemedicineCenterItemView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 4.dp),
                    center = center,
                    alreadyRequested = alreadyRequested,
                    selected = itemState.center.id == selectedTelemedicineCenterId(selectedTelemedicineCenter),
                    enabled = (requestReportState is RequestReportState.SelectTelemedicineCenter.Loaded || requestReportState is RequestReportState.WaitingCheckout),
                    onClick = {
                        onSelectTelemedicineCenterRequest(itemState.center.id)
                    }
                )
            }
        }
    }
}

@Composable
private fun ErrorStateContent(
    errorColor: Color,
    state: RequestReportState,
) {
    // The early return limits this row to the failed center-selection state. It also narrows
    // state, which lets the when below list only the Error variants.
    if (state !is RequestReportState.SelectTelemedicineCenter.Error) {
        return
    }

    Row(
        modifier = Modifier
            .padding(start = 32.dp, top = 8.dp, bottom = 8.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon has a null content description because the message text next to it carries the
        // meaning for accessibility services.
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = errorColor,
        )
        // API failures go through getSelectTelemedicineApiError with the wrapped error. The two
        // object cases map straight to fixed resource strings for an organization with no linked
        // centers and for no center being available.
        val errorMessage = when (state) {
            is RequestReportState.SelectTelemedicineCenter.Error.Api -> getSelectTelemedicineApiError(
                error = state.error
            )

            RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters -> stringResource(
                resource = Res.string.no_telemedicine_centers_linked_to_this_org
            )

            RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable -> stringResource(
                resource = Res.string.no_telemedicine_center_available
            )
        }
        Text(
            text = errorMessage,
            modifier = Modifier.fillMaxWidth(),
            color = errorColor,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun CheckoutStateContent(
    onCheckoutConfirmRequest: () -> Unit,
    state: RequestReportState
) {
    // Only WaitingCheckout draws anything here. Its requestDetails are passed to the checkout
    // view, and the confirm callback is forwarded as onCheckout. Every other state renders
    // nothing.
    if (state is RequestReportState.WaitingCheckout) {
        EcgReportCheckoutView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.dp),
            requestDetails = state.requestDetails,
            onCheckout = onCheckoutConfirmRequest,
        )
    }
}

// Content shown for each report request state: a success animation with a
// completion button once requested, or the error message when the request failed.
@Composable
private fun AnimatedContentScope.requestReportViewContent(
    onCompleteButtonRequest: () -> Unit,
    errorColor: Color,
    state: RequestReportState,
) {
    // Only RequestReport states produce content. Every other state falls into the empty else
    // branch, so this scope stays blank during center selection and checkout.
    when (state) {
        is RequestReportState.RequestReport -> {
            // Requesting deliberately draws nothing here. Only Requested and Error have visible
            // content.
            when (state) {
                is RequestReportState.RequestReport.Requested -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The animation gets a fixed 192 dp square centered horizontally, with 32
                        // dp of vertical padding around it.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            AnimatedSuccessView(modifier = Modifier.size(192.dp))
                        }

                        // fillMaxSize with BottomCenter alignment pushes the OK button to the
                        // bottom of whatever space remains below the animation.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // requiredWidthIn keeps the button between 256 and 400 dp wide even if
                            // the parent offers a narrower width. The "OK" label is a literal
                            // rather than a string resource.
                            Button(
                                onClick = onCompleteButtonRequest,
                                modifier = Modifier.requiredWidthIn(256.dp, 400.dp),
                                content = {
                                    Text(text = "OK")
                                },
                            )
                        }
                    }
                }

                is RequestReportState.RequestReport.Error -> {
                    // The failure row mirrors the center-selection error row in padding, icon size
                    // and text style, so both kinds of failure look the same to the user.
                    Row(
                        modifier = Modifier.padding(start = 32.dp, bottom = 8.dp, top = 8.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            Icons.Default.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = errorColor,
                        )

                        // The message comes from getRequestErrorMessage, so it shows the generic
                        // request-failure text followed by the specific cause.
                        Text(
                            text = getRequestErrorMessage(state.error),
                            modifier = Modifier.fillMaxWidth(),
                            color = errorColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                is RequestReportState.RequestReport.Requesting -> {}
            }
        }

        else -> {}
    }
}
