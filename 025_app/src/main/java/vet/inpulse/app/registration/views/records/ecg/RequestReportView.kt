/*
 * Draws a four-step report request flow from one RequestReportState: each step's CircleState is
 * derived from the state, and each step is drawn with RequestReportStepView inside a vertically
 * scrolling column that has a scrollbar laid over it. Error variants of the state become localized
 * text through the three get…Message/Error helpers, and ErrorLine draws that text. User actions
 * leave only through the callback parameters; the only state remembered here is the scroll
 * position and the success animation. Center rows come from TelemedicineCenterItemView, which
 * attaches a click handler only to centers not yet requested, and only while the state allows
 * selection.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.heightIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_sent
import zalnenex.app.generated.resources.report_checkout
import zalnenex.app.generated.resources.report_requested
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.requesting_report
import zalnenex.app.generated.resources.selected_center
import zalnenex.app.generated.resources.send_text
import zalnenex.app.generated.resources.sending_exam
import zalnenex.app.generated.resources.telemedicine_center
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.hasError
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import zalnenex.app.generated.resources.already_requested_to_this_center
import zalnenex.app.generated.resources.an_unexpected_error_occurred
import zalnenex.app.generated.resources.api_error_forbidden
import zalnenex.app.generated.resources.api_error_not_found
import zalnenex.app.generated.resources.api_error_parse_error
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_load_telemedicine_centers
import zalnenex.app.generated.resources.unauthorized_access
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.lotties.AnimatedSuccessLottieData
import vet.inpulse.app.shared.views.rememberStartAlignedTooltipPositionProvider
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.try_again
import vet.inpulse.app.registration.viewModels.records.ecg.isBusy
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.ui.draw.alpha
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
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
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause
import zalnenex.app.generated.resources.select_telemedicine_center
import kotlin.uuid.ExperimentalUuidApi
import zalnenex.app.generated.resources.no_telemedicine_center_available
import zalnenex.app.generated.resources.no_telemedicine_centers_linked_to_this_org
import androidx.compose.foundation.layout.requiredWidthIn
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import zalnenex.app.generated.resources.confirm

/**
 * The four steps of a remote report request: pick the telemedicine center, confirm the checkout,
 * send the exam and request the report. Each step shows its progress, and a failure offers a retry
 * below the steps.
 */
@Composable
fun RequestReportView(
    modifier: Modifier = Modifier,
    requestReportState: RequestReportState,
    onSelectTelemedicineCenterRequest: (centerId: Uuid) -> Unit,
    onCheckoutConfirmRequest: () -> Unit,
    onTryAgainRequest: () -> Unit,
    onCompleteButtonRequest: () -> Unit,
) {
    // The error color is read once from the theme and passed to every ErrorLine call, so errors in
    // all three steps that can fail share one color.
    val errorColor = MaterialTheme.colorScheme.error

    // Selecting the center is Idle before the flow starts, Running while centers load, Waiting
    // once they are loaded and a choice is expected, and Error if loading failed. Every later
    // state (WaitingCheckout, SendExam, RequestReport) falls to else, so this step stays at
    // Success as the flow moves on.
    val selectCenterCircleState = when (requestReportState) {
        RequestReportState.Idle -> CircleState.Idle
        is RequestReportState.SelectTelemedicineCenter.Loading -> CircleState.Running
        is RequestReportState.SelectTelemedicineCenter.Loaded -> CircleState.Waiting
        is RequestReportState.SelectTelemedicineCenter.Error -> CircleState.Error
        else -> CircleState.Success
    }
    // `is SelectTelemedicineCenter` covers Loading, Loaded and every Error variant, so checkout
    // stays Idle until selection is over. Only WaitingCheckout shows Waiting; every later state
    // counts as Success.
    val checkoutCircleState = when (requestReportState) {
        RequestReportState.Idle, is RequestReportState.SelectTelemedicineCenter -> CircleState.Idle
        is RequestReportState.WaitingCheckout -> CircleState.Waiting
        else -> CircleState.Success
    }
    // Sending only turns Success once the state is any RequestReport subtype. Idle, selection and
    // checkout states fall to else and show Idle. For example, WaitingCheckout gives Idle here,
    // while RequestReport.Error gives Success here and Error in the last step.
    val sendingExamCircleState = when (requestReportState) {
        is RequestReportState.SendExam.Sending -> CircleState.Running
        is RequestReportState.SendExam.Error -> CircleState.Error
        is RequestReportState.RequestReport -> CircleState.Success
        else -> CircleState.Idle
    }
    // Only the three RequestReport subtypes colour the last step. Every earlier state, including
    // SendExam.Error, leaves it Idle.
    val requestCircleState = when (requestReportState) {
        is RequestReportState.RequestReport.Requesting -> CircleState.Running
        is RequestReportState.RequestReport.Requested -> CircleState.Success
        is RequestReportState.RequestReport.Error -> CircleState.Error
        else -> CircleState.Idle
    }

    // One scroll state drives both the column's verticalScroll and the scrollbar adapter, so the
    // scrollbar tracks the column's offset.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

    // The Box lets the scrollbar be drawn over the scrolling column instead of taking space beside
    // it.
    Box(modifier = modifier) {
        // animateContentSize smooths the height changes that happen when the checkout view, error
        // lines or success content appear or vanish between states.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .animateContentSize(),
        ) {
            // Each step receives its own CircleState and title; its trailing content holds
            // whatever that step shows for the current state.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = selectCenterCircleState,
                title = stringResource(Res.string.select_telemedicine_center),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The list carried by the state is drawn in every state, not only during
                    // selection. A row is marked selected when its center id equals
                    // selectedTelemedicineCenterId. canSelect is true only in Loaded and
                    // WaitingCheckout, so the center can still be changed while checkout is shown,
                    // but not while loading, sending or requesting.
                    requestReportState.telemedicineCenters.forEach { item ->
                        TelemedicineCenterItemView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
                            telemedicineCenter = item.center,
                            alreadyRequested = item.alreadyRequested,
                            isSelected = item.center.id == requestReportState.selectedTelemedicineCenterId,
                            canSelect = requestReportState is RequestReportState.SelectTelemedicineCenter.Loaded ||
                                requestReportState is RequestReportState.WaitingCheckout,
                            onClick = { onSelectTelemedicineCenterRequest(item.center.id) },
                        )
                    }
                    // The inner when is an expression over the three Error variants, so Kotlin
                    // requires it to be exhaustive; a new Error variant must get its message here
                    // or the code will not compile.
                    if (requestReportState is RequestReportState.SelectTelemedicineCenter.Error) {
                        ErrorLine(
                            errorColor = errorColor,
                            text = when (requestReportState) {
                                is RequestReportState.SelectTelemedicineCenter.Error.Api ->
                                    getSelectTelemedicineApiError(requestReportState.error)
                                // This branch and the next match object variants by equality,
                                // while Api is matched by type because it carries the ApiError
                                // that is mapped to text.
                                RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters ->
                                    stringResource(Res.string.no_telemedicine_centers_linked_to_this_org)
                                RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable ->
                                    stringResource(Res.string.no_telemedicine_center_available)
                            },
                        )
                    }
                }
            }
            // The checkout step takes no title variants; its circle alone shows Idle, Waiting or
            // Success.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = checkoutCircleState,
                title = stringResource(Res.string.report_checkout),
            ) {
                // The checkout view exists only in WaitingCheckout. Once the state moves past it,
                // the view leaves the composition and the step shows only its Success circle.
                if (requestReportState is RequestReportState.WaitingCheckout) {
                    // The checkout view scrolls by itself, so it gets a bounded height inside this
                    // scrolling column.
                    EcgReportCheckoutView(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(start = 32.dp),
                        info = requestReportState.requestDetails,
                        onConfirmRequest = onCheckoutConfirmRequest,
                    )
                }
            }
            // The title follows the derived circle state, not the request state directly: Running
            // reads as sending, Success as sent, and Idle or Error fall back to send_text.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = sendingExamCircleState,
                title = when (sendingExamCircleState) {
                    // The same mapping is repeated for the request step below, so the two step
                    // titles always agree with their circles.
                    CircleState.Running -> stringResource(Res.string.sending_exam)
                    CircleState.Success -> stringResource(Res.string.exam_sent)
                    else -> stringResource(Res.string.send_text)
                },
            ) {
                // A Synchronization error carries a SyncProgress result that is turned into text.
                // An Unexpected error shows the exception's own message, or the generic
                // unexpected-error text when the message is null.
                when (requestReportState) {
                    is RequestReportState.SendExam.Error.Synchronization ->
                        ErrorLine(errorColor, getSendExamResultErrorMessage(requestReportState.result))
                    is RequestReportState.SendExam.Error.Unexpected ->
                        ErrorLine(errorColor, requestReportState.exception.message ?: stringResource(Res.string.an_unexpected_error_occurred))
                    else -> Unit
                }
            }
            // The last step's title follows requestCircleState: Running reads as requesting,
            // Success as requested, and anything else as request_report.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = requestCircleState,
                title = when (requestCircleState) {
                    CircleState.Running -> stringResource(Res.string.requesting_report)
                    CircleState.Success -> stringResource(Res.string.report_requested)
                    else -> stringResource(Res.string.request_report)
                },
            ) {
                // Requested is the only state that shows completion content. The animation plays,
                // and the confirm button is the only way on from here, through
                // onCompleteButtonRequest.
                when (requestReportState) {
                    is RequestReportState.RequestReport.Requested -> Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AnimatedSuccessView(modifier = Modifier.size(192.dp))
                        Button(onClick = onCompleteButtonRequest) {
                            Text(stringResource(Res.string.confirm))
                        }
                    }
                    is RequestReportState.RequestReport.Error ->
                        ErrorLine(errorColor, getRequestErrorMessage(requestReportState.error))
                    else -> Unit
                }
            }
            // The retry sits below the steps whichever step failed.
            AnimatedVisibility(visible = requestReportState.hasError) {
                // The retry row is centered across the full width, apart from the 32dp indent that
                // step contents use.
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    // The button is enabled only while isBusy is false, so a retry cannot be
                    // started again while the state still reports work in progress.
                    Button(onClick = onTryAgainRequest, enabled = !requestReportState.isBusy) {
                        Text(stringResource(Res.string.try_again))
                    }
                }
            }
        }
        // Declared after the column inside the Box, so it is drawn on top of the column and pinned
        // to the end edge, vertically centered.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Draws one error message for a step. The 32dp start padding matches the indent of the center rows
 * and the checkout view, so errors line up under the step content.
 */
@Composable
private fun ErrorLine(errorColor: Color, text: String) {
    Row(
        modifier = Modifier.padding(start = 32.dp, top = 8.dp, bottom = 8.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // text beside it.
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = errorColor,
        )
        Text(text = text, color = errorColor, style = MaterialTheme.typography.bodyMedium)
    }
}


/**
 * Draws one center as a radio row. The local item function builds the row, and the branches below
 * decide which modifier it gets, and so whether it can be clicked.
 */
@Composable
private fun TelemedicineCenterItemView(
    modifier: Modifier,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    alreadyRequested: Boolean,
    isSelected: Boolean,
    canSelect: Boolean,
    onClick: () -> Unit
) {
    @Composable
    fun item(internalModifier: Modifier) {
        Row(
            modifier = internalModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A RadioButton with a null onClick does not handle input itself, so a click is taken
            // only by the row's clickable modifier when one is present.
            RadioButton(selected = isSelected, onClick = null)
            Text(text = telemedicineCenter.name)
        }
    }

    // An already-requested center never gets a clickable modifier, whatever canSelect is, so it
    // cannot become the selection from this view.
    if (alreadyRequested) {
        // Centers that were already requested are not clickable and explain why in a tooltip
        InpTooltipView(
            contentDescription = stringResource(Res.string.already_requested_to_this_center),
            tooltipPositionProvider = rememberStartAlignedTooltipPositionProvider()
        ) {
            item(modifier)
        }
    } else {
        // clip and clickable come before the caller's fillMaxWidth and padding. The clickable area
        // and its ripple therefore cover the whole padded row, rounded to the medium shape. With
        // the order reversed, only the inner, unpadded area would respond.
        val clickableModifier = if (canSelect) {
            Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable { onClick() }
        } else {
            Modifier
        }
        // When canSelect is false, only the caller's modifier is applied, so the row is shown but
        // ignores taps.
        item(clickableModifier.then(modifier))
    }
}

/**
 * Parses the bundled Lottie JSON into a composition and plays it once (iterations = 1), so it
 * stops on its last frame. The progress is passed as a lambda, so the painter reads the current
 * value each time it draws.
 */
@Composable
fun AnimatedSuccessView(
    modifier: Modifier
) {
    val animatedSuccess by rememberLottieComposition {
        LottieCompositionSpec.JsonString(AnimatedSuccessLottieData.json)
    }
    val animatedSuccessLottieProgress = animateLottieCompositionAsState(
        composition = animatedSuccess,
        iterations = 1
    )
    Image(
        painter = rememberLottiePainter(
            composition = animatedSuccess,
            progress = { animatedSuccessLottieProgress.value }
        ),
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Maps each ApiError subtype from loading centers to a message. EndpointError here carries only
 * Unit, so every endpoint failure gets the same failed_to_load_telemedicine_centers text.
 */
@Composable
private fun getSelectTelemedicineApiError(error: ApiError<Unit>): String {
    return when (error) {
        is ApiError.Unauthorized -> stringResource(Res.string.unauthorized_access)
        is ApiError.NotFound -> stringResource(Res.string.api_error_not_found)
        is ApiError.Forbidden -> stringResource(Res.string.api_error_forbidden)
        is ApiError.ParseError -> stringResource(Res.string.api_error_parse_error)
        is ApiError.NetworkError -> stringResource(Res.string.check_your_internet_connection)
        is ApiError.OtherError -> stringResource(Res.string.an_unexpected_error_occurred)
        is ApiError.EndpointError -> stringResource(Res.string.failed_to_load_telemedicine_centers)
    }
}

/**
 * Only a Failed result produces text. A NETWORK cause asks the user to check the connection, any
 * other cause gives the generic sync failure, and any non-Failed SyncProgress yields an empty
 * string.
 */
@Composable
private fun getSendExamResultErrorMessage(result: SyncProgress): String =
    when (result) {
        is SyncProgress.Failed -> {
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
    // Every message starts with this generic failure text, whichever cause follows.
    val baseMsg = stringResource(Res.string.failed_to_request_report)
    // The safe cast gives null for any error that is not an EndpointError. It is only read inside
    // the EndpointError branch below.
    val endpointCause =
        (error as? ApiError.EndpointError)?.cause
    // Transport and parsing errors use the same texts as center loading. Only EndpointError is
    // broken down further by the server-side cause of the report request.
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
            // The safe call makes endpointCause nullable, so the inner when needs this branch to
            // be exhaustive. Inside the EndpointError branch it would be reached only if that
            // error's cause were null.
            null -> stringResource(Res.string.an_unexpected_error_occurred)
        }
    }
    // The two parts are joined with ": ". For example, a NetworkError gives the
    // failed_to_request_report text, then ": ", then the check_your_internet_connection text.
    return "$baseMsg: $causeMsg"
}

