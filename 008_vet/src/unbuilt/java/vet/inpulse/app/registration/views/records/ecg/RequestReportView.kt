/*
 * Renders a four-step flow for requesting a remote report on an ECG record: choose a telemedicine
 * center, confirm checkout, send the exam, then request the report. RequestReportView maps each
 * RequestReportState to a CircleState for every step and picks a step label from that circle
 * state. It shows the center list, step-specific error text and a final success overlay. User
 * actions go back out only through the callback parameters, so the caller owns every state change.
 * The private helpers at the bottom turn API and sync errors into localized messages for the error
 * boxes.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.already_requested_to_this_center
import zalnenex.app.generated.resources.an_unexpected_error_occurred
import zalnenex.app.generated.resources.api_error_forbidden
import zalnenex.app.generated.resources.api_error_not_found
import zalnenex.app.generated.resources.api_error_parse_error
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.device_not_found
import zalnenex.app.generated.resources.error_telemedicine_center_not_found
import zalnenex.app.generated.resources.error_telemedicine_center_not_part_of_organization
import zalnenex.app.generated.resources.exam_sent
import zalnenex.app.generated.resources.failed_to_load_telemedicine_centers
import zalnenex.app.generated.resources.failed_to_request_report
import zalnenex.app.generated.resources.failed_to_synchronize_exam
import zalnenex.app.generated.resources.ready
import zalnenex.app.generated.resources.record_data_url_not_found
import zalnenex.app.generated.resources.record_has_no_patient_linked
import zalnenex.app.generated.resources.record_has_no_species_linked
import zalnenex.app.generated.resources.record_not_found
import zalnenex.app.generated.resources.report_already_requested
import zalnenex.app.generated.resources.report_checkout
import zalnenex.app.generated.resources.report_requested
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.requesting_report
import zalnenex.app.generated.resources.selected_center
import zalnenex.app.generated.resources.send_text
import zalnenex.app.generated.resources.sending_exam
import zalnenex.app.generated.resources.telemedicine_center
import zalnenex.app.generated.resources.try_again
import zalnenex.app.generated.resources.unauthorized_access

import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import vet.inpulse.app.registration.viewModels.records.ecg.hasError
import vet.inpulse.app.registration.viewModels.records.ecg.isBusy
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.shared.views.lotties.AnimatedSuccessLottieData
import vet.inpulse.app.shared.views.rememberStartAlignedTooltipPositionProvider
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.AlreadyRequested
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.DeviceNotFound
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.RecordDataUrlNotFound
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.RecordHasNoPatient
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.RecordNotFound
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.RecordPatientHasNoSpecies
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotFound
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse.Error.TelemedicineCenterNotPartOfOrganization
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause

/**
 * Draws the whole flow from one RequestReportState and has no state of its own beyond scroll
 * position. Each step gets its circle state, label and content from that single value. For
 * example, SendExam.Sending makes the center and checkout circles Success through their else
 * branches, sending Running and request Idle. The labels then read selected_center,
 * report_checkout, sending_exam and request_report.
 */
@Composable
internal fun RequestReportView(
    modifier: Modifier = Modifier,
    requestReportState: RequestReportState,
    onSelectTelemedicineCenterRequest: (Uuid) -> Unit,
    onCheckoutConfirmRequest: () -> Unit,
    onTryAgainRequest: () -> Unit,
    onCompleteButtonRequest: () -> Unit,
) {
    // Keyed on requestReportState, so a new state instance rebuilds the derived value instead of
    // reusing the old one.
    val telemedicineCenters by remember(requestReportState) {
        derivedStateOf {
            requestReportState.telemedicineCenters
        }
    }
    val selectedTelemedicineCenterId by remember(requestReportState) {
        derivedStateOf {
            requestReportState.selectedTelemedicineCenterId
        }
    }
    // The loading, loaded and error states of center selection map to Running, Waiting and Error.
    // Every later state falls to else and shows this step as Success, so the first circle is never
    // Idle.
    val selectTelemedicineCenterCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter.Loading -> CircleState.Running
                is RequestReportState.SelectTelemedicineCenter.Loaded -> CircleState.Waiting

                is RequestReportState.SelectTelemedicineCenter.Error -> CircleState.Error
                else -> CircleState.Success
            }
        }
    }
    // Every SelectTelemedicineCenter subtype, including its error state, leaves checkout Idle.
    // WaitingCheckout is the only Waiting case, and all later states count as passed.
    val checkoutCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter -> CircleState.Idle

                is RequestReportState.WaitingCheckout -> CircleState.Waiting
                else -> CircleState.Success
            }
        }
    }
    // Before sending, meaning center selection or checkout, this circle is Idle. After a sending
    // or error state, every remaining state (the RequestReport ones) falls to Success.
    val sendingExamCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter,
                is RequestReportState.WaitingCheckout -> CircleState.Idle

                is RequestReportState.SendExam.Sending -> CircleState.Running
                is RequestReportState.SendExam.Error -> CircleState.Error
                else -> CircleState.Success
            }
        }
    }
    // Only the three RequestReport states move this circle off Idle. Every earlier state,
    // including errors in earlier steps, leaves it Idle.
    val requestCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.RequestReport.Requesting -> CircleState.Running
                is RequestReportState.RequestReport.Error -> CircleState.Error

                is RequestReportState.RequestReport.Requested -> CircleState.Success
                else -> CircleState.Idle
            }
        }
    }
    // stringResource is composable and cannot run inside the derivedStateOf lambdas. The texts are
    // therefore resolved during composition and captured by the lambdas below.
    val selectedCenterText = stringResource(Res.string.selected_center)
    val telemedicineCenterText = stringResource(Res.string.telemedicine_center)
    // Keyed on the circle state, so the label changes only when the first circle changes.
    val telemedicineCenterLabel by remember(selectTelemedicineCenterCircleState) {
        derivedStateOf {
            when (selectTelemedicineCenterCircleState) {
                CircleState.Success -> selectedCenterText
                CircleState.Running,CircleState.Error,CircleState.Waiting -> telemedicineCenterText
                // The first step's circle mapping never produces Idle, so this branch throws if it
                // is ever reached.
                CircleState.Idle -> error("Should not be idle here")
            }
        }
    }
    val sendText = stringResource(Res.string.send_text)
    val sendingExamText = stringResource(Res.string.sending_exam)
    val examSentText = stringResource(Res.string.exam_sent)
    // Idle shows the send prompt before the step starts. Running and Error both keep the
    // in-progress wording, and Success switches to the sent wording.
    val sendingExamLabel by remember(sendingExamCircleState) {
        derivedStateOf {
            when (sendingExamCircleState) {
                CircleState.Success -> examSentText
                CircleState.Running,CircleState.Error -> sendingExamText
                CircleState.Idle -> sendText
                // The sending circle mapping has no Waiting outcome, so this branch only exists to
                // make the when exhaustive and throws if hit.
                CircleState.Waiting -> error("Should not be waiting here")
            }
        }
    }
    val requestReportText = stringResource(Res.string.request_report)
    val requestingReportText = stringResource(Res.string.requesting_report)
    val reportRequestedText = stringResource(Res.string.report_requested)
    // Same pattern as the sending label. Error keeps the requesting wording so the label does not
    // return to the initial prompt after a failure.
    val requestReportLabel by remember(requestCircleState) {
        derivedStateOf {
            when (requestCircleState) {
                CircleState.Success -> reportRequestedText
                CircleState.Running,CircleState.Error -> requestingReportText
                CircleState.Idle -> requestReportText
                // requestCircleState never yields Waiting, so this branch throws if reached.
                CircleState.Waiting -> error("Should not be waiting here")
            }
        }
    }
    val scrollState = rememberScrollState()
    // The scrollbar adapter shares scrollState with the column, so the overlaid scrollbar tracks
    // the column's scroll position.
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    // Read once from the theme here, so the error borders in each step use the same color.
    val errorColor = MaterialTheme.colorScheme.error
    Box(
        modifier = modifier
    ) {
        // verticalScroll lets the steps grow past the box height. animateContentSize smooths the
        // height change when step content such as error boxes or the checkout panel appears or
        // disappears.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).animateContentSize(),
        ) {
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = selectTelemedicineCenterCircleState,
                label = telemedicineCenterLabel
            ) {
                // Animates between lists when a new telemedicineCenters value arrives. Inside it,
                // every center is drawn whatever the current step is.
                AnimatedContent(
                    targetState = telemedicineCenters
                ) { selectTelemedicineCenter ->
                    selectTelemedicineCenter.forEach { telemedicineCenter ->
                        key(telemedicineCenter.value.id) {
                            // Available and TemporallyUnavailable items carry an alreadyRequested
                            // flag. Any other item kind is treated as not requested.
                            val alreadyRequested by remember(telemedicineCenter) {
                                derivedStateOf {
                                    when (telemedicineCenter) {
                                        is TelemedicineCenterItem.Available -> telemedicineCenter.value.alreadyRequested
                                        is TelemedicineCenterItem.TemporallyUnavailable -> telemedicineCenter.value.alreadyRequested

                                        else -> false
                                    }
                                }
                            }
                            // Selection is matched by id against the state's selected id, so a
                            // center shows as checked even when it cannot be clicked.
                            val isSelected = selectedTelemedicineCenterId == telemedicineCenter.value.id
                            // Only Available centers are clickable. TemporallyUnavailable and any
                            // other kind render as plain rows.
                            val canSelect = telemedicineCenter is TelemedicineCenterItem.Available
                            // Rows that were already requested get extra vertical padding, which
                            // gives the tooltip wrapper some spacing.
                            TelemedicineCenterItemView(
                                modifier = if (!alreadyRequested) Modifier else Modifier.padding(vertical = 4.dp),
                                telemedicineCenter = telemedicineCenter.value,
                                alreadyRequested = alreadyRequested,
                                isSelected = isSelected,
                                canSelect = canSelect,
                                onClick = { onSelectTelemedicineCenterRequest(telemedicineCenter.value.id) }
                            )
                        }
                    }
                }
                // Animates on the whole state but draws something only for
                // SelectTelemedicineCenter.Error, so the box fades out as soon as the state leaves
                // that error.
                AnimatedContent(
                    targetState = requestReportState
                ) { requestReportState ->
                    if (requestReportState is RequestReportState.SelectTelemedicineCenter.Error) {
                        // Joins the fixed failed_to_load_telemedicine_centers text with the
                        // per-cause text. For an EndpointError both halves are the same string.
                        val message =
                            "${stringResource(Res.string.failed_to_load_telemedicine_centers)}: ${
                                getSelectTelemedicineApiError(
                                    requestReportState.error
                                )
                            }"
                        BorderText(
                            modifier = Modifier.fillMaxWidth(),
                            highContrast = true,
                            borderColor = errorColor
                        ) {
                            Text(
                                modifier = Modifier.fillMaxWidth(),
                                text = message,
                                textAlign = TextAlign.Center,
                                color = LocalContentColor.current.copy(alpha = 0.8f),
                            )
                        }
                    }
                }
            }
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = checkoutCircleState,
                label = stringResource(Res.string.report_checkout)
            ) {
                AnimatedContent(
                    targetState = requestReportState
                ) { requestReportState ->
                    if (requestReportState is RequestReportState.WaitingCheckout) {
                        // The checkout panel appears only in WaitingCheckout and gets that state's
                        // selected center. Billing is passed disabled and not loading, with a
                        // no-op toggle, so onCheckoutConfirmRequest is the only callback wired
                        // through.
                        RequestReportStepPayment(
                            modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth(),
                            selectedTelemedicineCenter = requestReportState.selectedTelemedicineCenter,
                            isBillingEnabled = false,
                            isLoading = false,
                            onBillingChecked = {},
                            onCheckoutConfirmed = onCheckoutConfirmRequest
                        )
                    }
                }
            }
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = sendingExamCircleState,
                label = sendingExamLabel
            ) {
                AnimatedContent(
                    targetState = requestReportState
                ) { requestReportState ->
                    requestReportState.let { requestReportState ->
                        if (requestReportState is RequestReportState.SendExam.Error) {
                            // Prefixes the sync failure text. For a NETWORK cause the suffix
                            // becomes the connection hint, and for other Failed causes the same
                            // failure text repeats.
                            val message = "${stringResource(Res.string.failed_to_synchronize_exam)}: ${
                                getSendExamResultErrorMessage(
                                    requestReportState.error
                                )
                            }"
                            BorderText(
                                modifier = Modifier.fillMaxWidth(),
                                highContrast = true,
                                borderColor = errorColor
                            ) {
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = message,
                                    textAlign = TextAlign.Center,
                                    color = LocalContentColor.current.copy(alpha = 0.8f),
                                )
                            }
                        }
                    }
                }
            }
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = requestCircleState,
                label = requestReportLabel
            ) {
                AnimatedContent(
                    targetState = requestReportState
                ) { requestReportState ->
                    requestReportState.let { requestReportState ->
                        when (requestReportState) {
                            is RequestReportState.RequestReport.Error -> {
                                // getRequestErrorMessage already prepends
                                // failed_to_request_report, so no prefix is added here, unlike the
                                // other two error boxes.
                                val message = getRequestErrorMessage(
                                    requestReportState.error
                                )
                                BorderText(
                                    modifier = Modifier.fillMaxWidth(),
                                    highContrast = true,
                                    borderColor = errorColor
                                ) {
                                    Text(
                                        modifier = Modifier.fillMaxWidth(),
                                        text = message,
                                        textAlign = TextAlign.Center,
                                        color = LocalContentColor.current.copy(alpha = 0.8f),
                                    )
                                }
                            }

                            is RequestReportState.RequestReport.Requested -> {
                                // The Requested state covers the step with a translucent surface.
                                // A success animation fills half of it, and the ready button is
                                // pinned at the bottom and calls onCompleteButtonRequest.
                                Box(
                                    modifier = Modifier.fillMaxWidth().background(
                                        MaterialTheme.colorScheme.surfaceContainerHigh.copy(
                                            alpha = 0.8f
                                        )
                                    ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    AnimatedSuccessView(
                                        modifier = Modifier.fillMaxSize(0.5f).align(Alignment.Center)
                                    )
                                    Button(
                                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                                        onClick = onCompleteButtonRequest
                                    ) {
                                        Text(
                                            text = stringResource(Res.string.ready)
                                        )
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
            // A single retry button serves errors from any step. It is shown whenever hasError is
            // true and calls back without saying which step failed.
            AnimatedVisibility(
                visible = requestReportState.hasError
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Disabled while isBusy is true, so a retry cannot be sent again while one is
                    // in progress.
                    Button(
                        onClick = onTryAgainRequest,
                        enabled = !requestReportState.isBusy
                    ) {
                        AnimatedContent(
                            targetState = requestReportState
                        ) { requestReportState ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Swaps a small spinner for the replay icon while busy. The Try
                                // again text stays visible in both cases.
                                AnimatedContent(
                                    targetState = requestReportState.isBusy
                                ) { isBusy ->
                                    if (isBusy) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = LocalContentColor.current,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Icon(
                                            modifier = Modifier.size(16.dp),
                                            imageVector = Icons.Default.Replay,
                                            contentDescription = null
                                        )
                                    }
                                }
                                Text(
                                    text = stringResource(Res.string.try_again)
                                )
                            }
                        }
                    }
                }
            }
        }
        // Drawn on top of the column at the end edge and always visible, sharing the column's
        // scroll state through the adapter.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = scrollbarAdapter,
            isAlwaysVisible = true,
        )
    }
}

/**
 * Draws one center row: a radio icon that reflects isSelected, followed by the center name.
 * Already-requested centers are dimmed to half alpha and wrapped in a tooltip with no click
 * handler, even if canSelect is true. Other centers are clickable only when canSelect is true. The
 * caller's modifier is appended after the internal ones, so caller padding sits inside the clipped
 * click area.
 */
@Composable
@Suppress("ViewNaming")
private fun TelemedicineCenterItemView(
    modifier: Modifier,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    alreadyRequested: Boolean,
    isSelected: Boolean,
    canSelect: Boolean,
    onClick: () -> Unit,
) {
    // A local composable that builds the same row for both branches. Each branch only changes the
    // modifier passed in.
    @Composable
    fun item(
        internalModifier: Modifier
    ) {
        Row(
            modifier = internalModifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                modifier = Modifier.size(18.dp),
                imageVector = if (isSelected) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = telemedicineCenter.name,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    if (alreadyRequested) {
        InpTooltipView(
            tooltip = stringResource(Res.string.already_requested_to_this_center),
            positionProvider = rememberStartAlignedTooltipPositionProvider()
        ) {
            item(Modifier.alpha(0.5f).then(modifier))
        }
    } else {
        val internalModifier = if (canSelect) {
            // Clipping before clickable makes the press ripple follow the medium shape instead of
            // a rectangle.
            Modifier.clip(MaterialTheme.shapes.medium).clickable {
                onClick()
            }
        } else Modifier
        item(internalModifier.then(modifier))
    }
}

/**
 * Plays a Lottie success animation built from embedded JSON exactly once (iterations = 1), then
 * holds its last frame. Progress is passed as a lambda, so the painter reads the animated value
 * when drawing.
 */
@Composable
fun AnimatedSuccessView(
    modifier: Modifier
) {
    val animatedSuccessDelegate = rememberLottieComposition {
        LottieCompositionSpec.JsonString(AnimatedSuccessLottieData.json)
    }
    // Uses the same composition value as the painter, so the animation and the drawn frames come
    // from one composition.
    val animatedSuccessLottieProgress = animateLottieCompositionAsState(
        composition = animatedSuccessDelegate.value,
        iterations = 1,
    )
    Image(
        painter = rememberLottiePainter(
            composition = animatedSuccessDelegate.value,
            progress = { animatedSuccessLottieProgress.value }
        ),
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Maps each kind of ApiError from loading the centers to a localized cause. The when covers the
 * four object cases and three subclasses without an else branch. EndpointError carries a Unit
 * cause, so it has no specific text and reuses the generic load-failure string.
 */
@Composable
private fun getSelectTelemedicineApiError(
    error: ApiError<Unit>
): String {
    return when (error) {
        ApiError.Unauthorized -> {
            stringResource(Res.string.unauthorized_access)
        }
        ApiError.NotFound -> {
            stringResource(Res.string.api_error_not_found)
        }
        ApiError.Forbidden -> {
            stringResource(Res.string.api_error_forbidden)
        }
        ApiError.ParseError -> {
            stringResource(Res.string.api_error_parse_error)
        }

        is ApiError.NetworkError -> {
            stringResource(Res.string.check_your_internet_connection)
        }
        is ApiError.OtherError -> {
            stringResource(Res.string.an_unexpected_error_occurred)
        }
        is ApiError.EndpointError -> {
            stringResource(Res.string.failed_to_load_telemedicine_centers)
        }
    }
}

/**
 * Only SyncProgress.Failed produces text: the connection hint for a NETWORK cause, otherwise the
 * generic sync-failure string. Any other progress value returns an empty string, which would leave
 * the caller's message ending in a bare colon and space.
 */
@Composable
private fun getSendExamResultErrorMessage(
    result: SyncProgress
): String {
    return if (result is SyncProgress.Failed) {
        if (result.cause == SyncErrorCause.NETWORK) {
            stringResource(Res.string.check_your_internet_connection)
        } else {
            stringResource(Res.string.failed_to_synchronize_exam)
        }
    } else {
        ""
    }
}

/**
 * Builds "base: cause" for a failed report request. Generic API errors map like the center-loading
 * errors, while EndpointError is broken down by its typed cause. For example, a NetworkError
 * yields the failed_to_request_report text, then a colon, then the check_your_internet_connection
 * text.
 */
@Composable
fun getRequestErrorMessage(
    error: ApiError<out IncloudRequestRemoteReportResponse.Error>
): String {
    val baseMsg = stringResource(Res.string.failed_to_request_report)
    // The safe cast returns null for every non-endpoint error. The cause is then cast to the
    // nullable error type, so the nested when below can match its subclasses and treat a missing
    // cause as null.
    val endpointCause = (error as? ApiError.EndpointError)?.cause as IncloudRequestRemoteReportResponse.Error?
    val causeMsg = when (error) {
        ApiError.Unauthorized -> {
            stringResource(Res.string.unauthorized_access)
        }
        ApiError.NotFound -> {
            stringResource(Res.string.api_error_not_found)
        }
        ApiError.Forbidden -> {
            stringResource(Res.string.api_error_forbidden)
        }
        ApiError.ParseError -> {
            stringResource(Res.string.api_error_parse_error)
        }

        is ApiError.NetworkError -> {
            stringResource(Res.string.check_your_internet_connection)
        }
        is ApiError.OtherError -> {
            stringResource(Res.string.an_unexpected_error_occurred)
        }
        is ApiError.EndpointError -> {
            // Each typed endpoint cause has its own message. The when has no else branch, so
            // adding a new error subtype needs a matching case here.
            when (endpointCause) {
                is RecordNotFound -> {
                    stringResource(Res.string.record_not_found)
                }
                is AlreadyRequested -> {
                    stringResource(Res.string.report_already_requested)
                }
                is DeviceNotFound -> {
                    stringResource(Res.string.device_not_found)
                }
                is RecordDataUrlNotFound -> {
                    stringResource(Res.string.record_data_url_not_found)
                }
                is RecordHasNoPatient -> {
                    stringResource(Res.string.record_has_no_patient_linked)
                }
                is RecordPatientHasNoSpecies -> {
                    stringResource(Res.string.record_has_no_species_linked)
                }
                is TelemedicineCenterNotFound -> {
                    stringResource(Res.string.error_telemedicine_center_not_found)
                }
                is TelemedicineCenterNotPartOfOrganization -> {
                    stringResource(Res.string.error_telemedicine_center_not_part_of_organization)
                }

                // An EndpointError whose cause is null falls back to the unexpected-error text.
                null -> {
                    stringResource(Res.string.an_unexpected_error_occurred)
                }
            }
        }
    }

    // Every path joins the same base text and cause text, so callers always get a message in the
    // prefixed form.
    return "$baseMsg: $causeMsg"
}
