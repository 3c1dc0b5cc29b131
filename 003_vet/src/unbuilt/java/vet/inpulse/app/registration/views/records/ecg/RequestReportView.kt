/*
 * Shows a request-report flow as four stacked steps: choose a telemedicine center, check out, send
 * the exam and request the report. One RequestReportState value is turned into a CircleState and a
 * label for each step. Each step is drawn with RequestReportStepView, and only the step that
 * matches the current state gets buttons or an error message. User actions go back to the caller
 * through the callback parameters, so this view keeps no flow state of its own. The steps scroll
 * in a column with a scrollbar laid over its right edge.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.complete
import zalnenex.app.generated.resources.exam_sent
import zalnenex.app.generated.resources.report_checkout
import zalnenex.app.generated.resources.report_requested
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.requesting_report
import zalnenex.app.generated.resources.selected_center
import zalnenex.app.generated.resources.send_text
import zalnenex.app.generated.resources.sending_exam
import zalnenex.app.generated.resources.telemedicine_center
import zalnenex.app.generated.resources.to_book_access
import zalnenex.app.generated.resources.try_again
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@OptIn(ExperimentalMaterial3Api::class, ExperimentalUuidApi::class)
@Composable
fun RequestReportView(
    modifier: Modifier = Modifier,
    requestReportState: RequestReportState,
    onSelectTelemedicineCenterRequest: (Uuid) -> Unit,
    onCheckoutConfirmRequest: () -> Unit,
    onTryAgainRequest: () -> Unit,
    onCompleteButtonRequest: () -> Unit
) {
    // remember is keyed on requestReportState, so these values are only rebuilt when the caller
    // passes a different state object. Both fields are read on the base type, so every state
    // carries the center list and the selected id.
    val telemedicineCenters by remember(requestReportState) { derivedStateOf { requestReportState.telemedicineCenters } }
    val selectedTelemedicineCenter by remember(requestReportState) { derivedStateOf { requestReportState.selectedTelemedicineCenterId } }

    // For the center step, Loading gives Running, Loaded gives Waiting and Error gives Error.
    // Every other state, such as WaitingCheckout or SendExam.Sending, falls into else and shows
    // Success.
    val selectTelemedicineCenterCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter.Loading -> {
                    CircleState.Running
                }

                is RequestReportState.SelectTelemedicineCenter.Loaded -> {
                    CircleState.Waiting
                }

                is RequestReportState.SelectTelemedicineCenter.Error -> {
                    CircleState.Error
                }

                else -> {
                    CircleState.Success
                }
            }
        }
    }

    // For checkout, any SelectTelemedicineCenter subtype gives Idle and WaitingCheckout gives
    // Waiting. All later states give Success. This step never shows Running or Error; checkout
    // progress only shows up as the disabled button below.
    val checkoutCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter -> {
                    CircleState.Idle
                }

                is RequestReportState.WaitingCheckout -> {
                    CircleState.Waiting
                }

                else -> {
                    CircleState.Success
                }
            }
        }
    }

    // The earlier two stages give Idle, SendExam.Sending gives Running and SendExam.Error gives
    // Error. Everything else falls into else and shows Success, which includes every RequestReport
    // state.
    val sendingExamCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter,
                is RequestReportState.WaitingCheckout -> {
                    CircleState.Idle
                }

                is RequestReportState.SendExam.Sending -> {
                    CircleState.Running
                }

                is RequestReportState.SendExam.Error -> {
                    CircleState.Error
                }

                else -> {
                    CircleState.Success
                }
            }
        }
    }

    // Only the three RequestReport subtypes map to an active circle. Every other state gives Idle,
    // for example WaitingCheckout and SendExam.Sending.
    val requestCircleState by remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.RequestReport.Requesting -> {
                    CircleState.Running
                }

                is RequestReportState.RequestReport.Error -> {
                    CircleState.Error
                }

                is RequestReportState.RequestReport.Requested -> {
                    CircleState.Success
                }

                else -> {
                    CircleState.Idle
                }
            }
        }
    }

    // stringResource is composable and cannot be called inside a derivedStateOf lambda. So each
    // text is read here, and the lambdas below only capture it.
    val selectedCenterText = stringResource(Res.string.selected_center)
    val telemedicineCenterText = stringResource(Res.string.telemedicine_center)
    // Keyed only on the circle state. In Error the label joins the two resources as
    // "<selected_center>: <telemedicine_center>". In Waiting it shows only selected_center, and in
    // every other case it shows telemedicine_center.
    val telemedicineCenterLabel by remember(selectTelemedicineCenterCircleState) {
        derivedStateOf {
            when (selectTelemedicineCenterCircleState) {
                CircleState.Running -> {
                    telemedicineCenterText
                }

                CircleState.Waiting -> {
                    selectedCenterText
                }

                CircleState.Error -> {
                    "$selectedCenterText: $telemedicineCenterText"
                }

                CircleState.Idle -> {
                    telemedicineCenterText
                }

                CircleState.Success -> {
                    telemedicineCenterText
                }
            }
        }
    }

    val sendText = stringResource(Res.string.send_text)
    val sendingExamText = stringResource(Res.string.sending_exam)
    val examSentText = stringResource(Res.string.exam_sent)
    // Success shows exam_sent and Running shows sending_exam. Error joins send_text and exam_sent
    // with a colon. Idle and Waiting show send_text.
    val sendingExamLabel by remember(sendingExamCircleState) {
        derivedStateOf {
            when (sendingExamCircleState) {
                CircleState.Running -> {
                    sendingExamText
                }

                CircleState.Waiting -> {
                    sendText
                }

                CircleState.Error -> {
                    "$sendText: $examSentText"
                }

                CircleState.Idle -> {
                    sendText
                }

                CircleState.Success -> {
                    examSentText
                }
            }
        }
    }

    val requestReportText = stringResource(Res.string.request_report)
    val requestingReportText = stringResource(Res.string.requesting_report)
    val reportRequestedText = stringResource(Res.string.report_requested)
    // Follows the same pattern as the sending label: Running shows requesting_report, Success
    // shows report_requested, and Error joins the two texts. Idle and Waiting fall back to
    // request_report.
    val requestReportLabel by remember(requestCircleState) {
        derivedStateOf {
            when (requestCircleState) {
                CircleState.Running -> {
                    requestingReportText
                }

                CircleState.Waiting -> {
                    requestReportText
                }

                CircleState.Error -> {
                    "$requestReportText: $reportRequestedText"
                }

                CircleState.Idle -> {
                    requestReportText
                }

                CircleState.Success -> {
                    reportRequestedText
                }
            }
        }
    }

    // True for each of the three error subtypes and false for all other states. It only controls
    // whether the shared retry button is shown.
    val hasError by remember(requestReportState) {
        derivedStateOf {
            requestReportState is RequestReportState.SelectTelemedicineCenter.Error
                    || requestReportState is RequestReportState.SendExam.Error
                    || requestReportState is RequestReportState.RequestReport.Error
        }
    }

    // The scrollbar adapter wraps the same ScrollState that the Column scrolls with, so thumb
    // position and content offset stay in step.
    val scrollState = rememberScrollState()
    val rememberAdapterScrollState = inpRememberScrollbarAdapter(scrollState)
    val errorColor = MaterialTheme.colorScheme.error
    // The caller's modifier goes on the scrolling Column, not on this Box. The Box only exists so
    // the scrollbar can be aligned over the column's right edge.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = modifier.verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // While Loading, this step shows only its running circle. The selector appears once
            // the state is Loaded, and the error text appears when the state is Error.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = selectTelemedicineCenterCircleState,
                label = telemedicineCenterLabel,
                contentAreaComposable = {
                    if (requestReportState is RequestReportState.SelectTelemedicineCenter.Loaded) {
                        TelemedicineCenterSelectorView(
                            modifier = Modifier.fillMaxWidth(),
                            telemedicineCenters = telemedicineCenters,
                            onSelectedTelemedicineCenterRequest = onSelectTelemedicineCenterRequest,
                            selectedTelemedicineCenterId = selectedTelemedicineCenter
                        )
                    } else if (requestReportState is RequestReportState.SelectTelemedicineCenter.Error) {
                        // The smart cast inside this branch is what makes error.message readable.
                        // The text is limited to two lines with an ellipsis, so a long message
                        // cannot push the later steps down.
                        Text(
                            text = requestReportState.error.message,
                            color = errorColor,
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            )

            // Unlike the other steps, this label is one fixed resource, whatever
            // checkoutCircleState is.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = checkoutCircleState,
                label = stringResource(Res.string.report_checkout),
                contentAreaComposable = {
                    if (requestReportState is RequestReportState.WaitingCheckout) {
                        // Disabled while isProcessing is true, so a second tap cannot call
                        // onCheckoutConfirmRequest again during processing.
                        Button(
                            enabled = !requestReportState.isProcessing,
                            onClick = onCheckoutConfirmRequest
                        ) {
                            Text(stringResource(Res.string.to_book_access))
                        }
                    }
                }
            )

            // Only the error case adds content. Sending and sent are shown by the circle and the
            // label alone.
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = sendingExamCircleState,
                label = sendingExamLabel,
                contentAreaComposable = {
                    if (requestReportState is RequestReportState.SendExam.Error) {
                        Text(
                            text = requestReportState.error.message,
                            color = errorColor,
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            )

            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = requestCircleState,
                label = requestReportLabel,
                contentAreaComposable = {
                    if (requestReportState is RequestReportState.RequestReport.Requested) {
                        // Shown only in Requested, so onCompleteButtonRequest can only be
                        // triggered after the report request succeeds.
                        Button(onClick = onCompleteButtonRequest) {
                            Text(stringResource(Res.string.complete))
                        }
                    } else if (requestReportState is RequestReportState.RequestReport.Error) {
                        Text(
                            text = requestReportState.error.message,
                            color = errorColor,
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            )

            // One button serves all three error states. onTryAgainRequest takes no argument, so
            // the caller must work out from its own state which step to retry.
            AnimatedVisibility(hasError) {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onTryAgainRequest
                ) {
                    Text(stringResource(Res.string.try_again))
                }
            }
        }
        // alwaysVisible keeps the scrollbar drawn even when the content fits on screen.
        InpScrollbarView(
            adapter = rememberAdapterScrollState,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}

/**
 * Sending gives Success for the center and checkout steps, Running with sending_exam for the send
 * step, and Idle with request_report for the last step.
 */
@Preview(showSystemUi = true)
@Composable
private fun RequestReportSendExamViewPreview() {
    RequestReportView(
        modifier = Modifier.fillMaxSize(),
        requestReportState = RequestReportState.SendExam.Sending,
        onCompleteButtonRequest = {},
        onSelectTelemedicineCenterRequest = {},
        onCheckoutConfirmRequest = {},
        onTryAgainRequest = {}
    )
}

/**
 * Requesting shows the first three steps as Success, with the send label set to exam_sent. The
 * last step is Running with requesting_report, and no retry button is shown.
 */
@Preview(showSystemUi = true)
@Composable
private fun RequestReportViewPreview() {
    RequestReportView(
        modifier = Modifier.fillMaxSize(),
        requestReportState = RequestReportState.RequestReport.Requesting,
        onCompleteButtonRequest = {},
        onSelectTelemedicineCenterRequest = {},
        onCheckoutConfirmRequest = {},
        onTryAgainRequest = {}
    )
}

/**
 * WaitingCheckout() gives Success for the center step and Waiting with an enabled to_book_access
 * button for checkout, as long as isProcessing is false. The two later steps are Idle.
 */
@Preview(showSystemUi = true)
@Composable
private fun RequestReportWaitingCheckoutViewPreview() {
    RequestReportView(
        modifier = Modifier.fillMaxSize(),
        requestReportState = RequestReportState.WaitingCheckout(),
        onCompleteButtonRequest = {},
        onSelectTelemedicineCenterRequest = {},
        onCheckoutConfirmRequest = {},
        onTryAgainRequest = {}
    )
}

/**
 * Loading gives Running with the telemedicine_center label and an empty content area for the first
 * step. Every later step is Idle.
 */
@Preview(showSystemUi = true)
@Composable
private fun RequestReportEmptyViewPreview() {
    RequestReportView(
        modifier = Modifier.fillMaxSize(),
        requestReportState = RequestReportState.SelectTelemedicineCenter.Loading,
        onCompleteButtonRequest = {},
        onSelectTelemedicineCenterRequest = {},
        onCheckoutConfirmRequest = {},
        onTryAgainRequest = {}
    )
}
