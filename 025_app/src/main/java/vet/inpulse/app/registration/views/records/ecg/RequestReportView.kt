package vet.inpulse.app.registration.views.records.ecg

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

/**
 * View composable that displays a multi-step report request process to be used when user needs to get an
 * ECG exam reviewed by a telemedicine center.
 * Has a list of [RequestReportStepView] composables that handles the transitions between steps.
 * The user should wait for each step to conclude before going to the next.
 * Steps are: [RequestReportState.SelectTelemedicineCenter], [RequestReportState.WaitingCheckout],
 * [RequestReportState.SendExam] and [RequestReportState.RequestReport].
 *
 * @param modifier [Modifier] to be applied to the component
 * @param requestReportState current [RequestReportState] for this composable
 * @param onSelectTelemedicineCenterRequest function to be called when the user select a telemedicine
 * center to request the report
 * @param onCheckoutConfirmRequest function to be called when the user confirms the purchase request
 * @param onTryAgainRequest function to be called when the user wants to retry he request
 * @param onCompleteButtonRequest function to be called when the user clicks on the complete button
 * in the last step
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
    val errorColor = MaterialTheme.colorScheme.error

    // Each derived value is keyed on requestReportState, so a new state object recreates it. The
    // lambda reads a plain parameter, not a snapshot state, so the key is what brings in new
    // values.
    val telemedicineCenters = remember(requestReportState) {
        derivedStateOf { requestReportState.telemedicineCenters }
    }
    val selectedTelemedicineCenter = remember(requestReportState) {
        derivedStateOf { requestReportState.selectedTelemedicineCenterId }
    }

    // Any state past the selection step, such as checkout, sending or requesting, falls into else
    // and marks this step as done. This assumes states only move forward through the four steps.
    val selectTelemedicineCenterCircleState = remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter.Loading -> CircleState.Running
                is RequestReportState.SelectTelemedicineCenter.Loaded -> CircleState.Waiting
                is RequestReportState.SelectTelemedicineCenter.Error -> CircleState.Error
                else -> CircleState.Success
            }
        }
    }
    // Checkout stays idle for every selection sub-state, including loading and error, and waits
    // only while the state is WaitingCheckout. Any later state counts as confirmed.
    val checkoutCircleState = remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter -> CircleState.Idle
                is RequestReportState.WaitingCheckout -> CircleState.Waiting
                else -> CircleState.Success
            }
        }
    }
    // Both earlier steps leave this circle idle. Requesting and Requested fall into else, so the
    // exam counts as sent once the flow has moved on to the report request.
    val sendingExamCircleState = remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter -> CircleState.Idle
                is RequestReportState.WaitingCheckout -> CircleState.Idle
                is RequestReportState.SendExam.Sending -> CircleState.Running
                is RequestReportState.SendExam.Error -> CircleState.Error
                else -> CircleState.Success
            }
        }
    }
    // This is the last step, so every earlier state maps to idle through else. Only the
    // RequestReport sub-states move this circle.
    val requestCircleState = remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.RequestReport.Requesting -> CircleState.Running
                is RequestReportState.RequestReport.Error -> CircleState.Error
                is RequestReportState.RequestReport.Requested -> CircleState.Success
                else -> CircleState.Idle
            }
        }
    }

    val selectedCenterText = stringResource(Res.string.selected_center)
    val telemedicineCenterText = stringResource(Res.string.telemedicine_center)
    // The circle state is read once here and passed to the first step, so the circle and its label
    // are driven by the same value in this composition.
    val selectCenterCircleState = selectTelemedicineCenterCircleState.value
    // The label is keyed on the circle state read just above rather than on the whole request
    // state, so it is rebuilt only when the step changes between success and any other state. The
    // string resources are resolved before this point because stringResource can only be called
    // during composition, not inside the derivedStateOf lambda.
    val selectCenterLabel = remember(selectCenterCircleState) {
        derivedStateOf {
            when (selectTelemedicineCenterCircleState.value) {
                CircleState.Success -> selectedCenterText
                else -> telemedicineCenterText
            }
        }
    }

    val sendText = stringResource(Res.string.send_text)
    val sendingExamText = stringResource(Res.string.sending_exam)
    val examSentText = stringResource(Res.string.exam_sent)
    val sendingExamState = sendingExamCircleState.value
    // The error label keeps the plain send text and appends the error symbol, so the step stays
    // recognisable while failed. Success falls into else and shows the sent text.
    val sendingExamLabel = remember(sendingExamState) {
        derivedStateOf {
            when (sendingExamCircleState.value) {
                CircleState.Idle -> sendText
                CircleState.Running -> sendingExamText
                CircleState.Error -> "$sendText ${ERROR_SYMBOL_UNICODE}"
                else -> examSentText
            }
        }
    }

    val requestReportText = stringResource(Res.string.request_report)
    val requestingReportText = stringResource(Res.string.requesting_report)
    val reportRequestedText = stringResource(Res.string.report_requested)
    val requestState = requestCircleState.value
    // Idle falls into else and shows the plain request text. Waiting is never produced by
    // requestCircleState, so it also reaches else.
    val requestReportLabel = remember(requestState) {
        derivedStateOf {
            when (requestCircleState.value) {
                CircleState.Running -> requestingReportText
                CircleState.Error -> "$requestReportText ${ERROR_SYMBOL_UNICODE}"
                CircleState.Success -> reportRequestedText
                else -> requestReportText
            }
        }
    }

    val scrollState = rememberScrollState()
    val scrollbarAdapter = scrollState.inpRememberScrollbarAdapter()

    Box(
        modifier = modifier,
    ) {
        // The column scrolls because all four steps plus the error block can be taller than the
        // screen. animateContentSize smooths height changes as step contents appear or disappear.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .animateContentSize(),
        ) {
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = selectCenterCircleState,
                label = selectCenterLabel.value,
                stepContent = {
                    selectCenterStepContent(
                        requestReportState,
                        telemedicineCenters,
                        onSelectTelemedicineCenterRequest,
                        selectedTelemedicineCenter,
                        errorColor
                    )
                }
            )
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = checkoutCircleState.value,
                label = stringResource(Res.string.report_checkout),
                stepContent = {
                    checkoutStepContent(
                        requestReportState,
                        onCheckoutConfirmRequest
                    )
                }
            )
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = sendingExamState,
                label = sendingExamLabel.value,
                stepContent = {
                    sendExamStepContent(
                        requestReportState,
                        errorColor
                    )
                }
            )
            RequestReportStepView(
                modifier = Modifier.padding(vertical = 8.dp),
                circleState = requestState,
                label = requestReportLabel.value,
                stepContent = {
                    requestStepContent(
                        requestReportState,
                        onCompleteButtonRequest,
                        errorColor
                    )
                }
            )
            // This block sits below the last step and appears for whichever state hasError reports
            // true. It gives the retry action a place that does not depend on which step failed.
            AnimatedVisibility(
                visible = requestReportState.hasError(),
                modifier = Modifier,
            ) {
                // The AnimatedVisibility scope is passed in so the error content can run its own
                // enter and exit animations.
                errorStepContent(
                    onTryAgainRequest,
                    requestReportState,
                    animatedVisibilityScope = this,
                )
            }
        }
        // The scrollbar is drawn in the Box over the column, not inside it, so it stays pinned to
        // the right edge instead of scrolling with the content. It shares scrollState through the
        // adapter.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
