/*
 * Turns one RequestReportState into a four-step progress list for requesting an ECG report:
 * selecting a telemedicine center, checkout, sending the exam and requesting the report.
 * RequestReportView maps the state to a CircleState and a label for each step, then stacks four
 * RequestReportStepView rows in a scrollable column. Each row receives the full state and the
 * callbacks it needs, and a retry block appears beneath them while the state reports an error. The
 * private helpers draw center rows, map API errors to text and wrap section content in
 * AnimatedContent keyed on the state. The single-line accessors at the end unwrap State and
 * LottieCompositionResult values.
 */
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
    // The theme error color is read once here and passed to each step, so error icons and texts
    // across the steps share one color.
    val errorColor = MaterialTheme.colorScheme.error

    // Keying remember on requestReportState creates a new derivedStateOf whenever the state
    // changes by equality. The value therefore always reflects the current state. The State
    // wrapper itself is handed down, so children read .value only where they need it.
    val telemedicineCenters = remember(requestReportState) {
        derivedStateOf { requestReportState.telemedicineCenters }
    }
    val selectedTelemedicineCenter = remember(requestReportState) {
        derivedStateOf { requestReportState.selectedTelemedicineCenterId }
    }

    // Loading maps to Running, Loaded to Waiting and Error to Error. Every other state, including
    // all checkout, send and request states, counts as Success for this first step.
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
    // While any SelectTelemedicineCenter state is active, checkout is Idle, and WaitingCheckout is
    // Waiting. Everything else is Success, so for example SendExam.Sending shows checkout as done.
    val checkoutCircleState = remember(requestReportState) {
        derivedStateOf {
            when (requestReportState) {
                is RequestReportState.SelectTelemedicineCenter -> CircleState.Idle
                is RequestReportState.WaitingCheckout -> CircleState.Waiting
                else -> CircleState.Success
            }
        }
    }
    // Both earlier phases leave this step Idle. Sending maps to Running and SendExam.Error to
    // Error, while the other SendExam states and every RequestReport state map to Success.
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
    // Only RequestReport states are matched here. Any earlier state, for example WaitingCheckout,
    // falls through to Idle.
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

    // Strings are resolved here in composition because stringResource is composable and cannot be
    // called inside the plain derivedStateOf lambda below.
    val selectedCenterText = stringResource(Res.string.selected_center)
    val telemedicineCenterText = stringResource(Res.string.telemedicine_center)
    // The snapshot value is read once here so that the remember below is keyed on it, and the same
    // value is passed to the first step row.
    val selectCenterCircleState = selectTelemedicineCenterCircleState.value
    // Only Success shows the selected_center text. Loading, Loaded and Error all show
    // telemedicine_center; for example, Loaded maps to Waiting, which produces the
    // telemedicine_center text.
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
    // Idle maps to the send text and Running to the sending text. Error appends a space and
    // ERROR_SYMBOL_UNICODE to the send text, and Success (the else branch) shows the sent text.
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
    // Running maps to requesting and Error to the request text plus a space and
    // ERROR_SYMBOL_UNICODE. Success maps to requested, and Idle keeps the plain request text.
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

    // One scroll state is shared by the column's verticalScroll and the scrollbar adapter, so the
    // scrollbar tracks the column's position.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

    // A Box lets the scrollbar be drawn over the column's end edge instead of taking its own
    // space.
    Box(
        modifier = modifier,
    ) {
        // animateContentSize smooths the height changes as step contents and the error block
        // appear or disappear.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .animateContentSize(),
        ) {
            // Each row receives its precomputed circle state and label. Its content lambda gets
            // the whole request state together with the State wrappers, so it can choose what to
            // show for the current phase.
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
            // The checkout label is the same report_checkout string in every state; only its
            // circle state changes.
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
            // The retry block is visible only while hasError returns true for the current state.
            // This AnimatedVisibilityScope is passed explicitly to errorStepContent.
            AnimatedVisibility(
                visible = requestReportState.hasError(),
                modifier = Modifier,
            ) {
                errorStepContent(
                    onTryAgainRequest,
                    requestReportState,
                    animatedVisibilityScope = this,
                )
            }
        }
        // The scrollbar is aligned to the Box's vertical center at its end edge.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Draws one center as a radio-styled row in three modes. An already-requested center is wrapped in
 * a tooltip and gets no click handler. A selectable center is clipped and clickable, and any other
 * center is drawn plain.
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
    // This local composable captures isSelected and the center, so every branch below draws the
    // same row and differs only in the modifier it passes.
    @Composable
    fun item(internalModifier: Modifier) {
        Row(
            modifier = internalModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onClick set to null, the RadioButton only shows selection; clicks come solely
            // from the row's clickable modifier.
            RadioButton(selected = isSelected, onClick = null)
            Text(text = telemedicineCenter.name)
        }
    }

    if (alreadyRequested) {
        // Centers that were already requested are not clickable and explain why in a tooltip
        InpTooltipView(
            contentDescription = stringResource(Res.string.already_requested_to_this_center),
            tooltipPositionProvider = rememberStartAlignedTooltipPositionProvider()
        ) {
            // Only the caller's modifier is applied here, so a center that was already requested
            // cannot be selected again from this row.
            item(modifier)
        }
    } else {
        // Clipping comes before clickable, so the click ripple is bounded by the medium shape.
        val clickableModifier = if (canSelect) {
            Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable { onClick() }
        } else {
            Modifier
        }
        // The clickable part precedes the caller's modifier, so any padding the caller passes lies
        // inside the clickable and clipped area.
        item(clickableModifier.then(modifier))
    }
}

/**
 * Plays the success Lottie animation built from AnimatedSuccessLottieData's JSON string once. It
 * draws the animation as an Image through a Lottie painter.
 */
@Composable
fun AnimatedSuccessView(
    modifier: Modifier
) {
    // The delegate exposes the composition, which may still be null until the JSON has been
    // parsed.
    val animatedSuccess by rememberLottieComposition {
        LottieCompositionSpec.JsonString(AnimatedSuccessLottieData.json)
    }
    // With iterations set to 1, the animation plays a single time and then stays on its last
    // frame.
    val animatedSuccessLottieProgress = animateLottieCompositionAsState(
        composition = animatedSuccess,
        iterations = 1
    )
    // The painter reads progress through a lambda, so the animated value is read when drawing. The
    // image is decorative, so it has no content description.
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
 * Maps each ApiError subtype to a localized message. Because this when is an expression with no
 * else, it must cover every subtype, and the compiler rejects a new subtype until it is mapped
 * here. EndpointError gets the text about failing to load telemedicine centers.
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

// Error content of the animated request report area: the error text beside an error icon.
@Composable
private fun AnimatedContentScope.RequestReportErrorContent(
    errorColor: Color,
    state: RequestReportState
) {
    // Only SendExam.Error states produce a row. Every other state composes nothing, so the
    // enclosing AnimatedContent animates between an empty slot and the error row.
    if (state is RequestReportState.SendExam.Error) {
        Row(
            modifier = Modifier
                .padding(start = 32.dp, top = 8.dp, bottom = 8.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative and tinted with the same errorColor as the message beside it.
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = errorColor,
                modifier = Modifier.size(18.dp),
            )
            // The when covers Synchronization and Unexpected with no else. Synchronization uses
            // getSendExamResultErrorMessage on its result, and Unexpected uses the generic
            // message.
            val errorMessage = when(state) {
                is RequestReportState.SendExam.Error.Synchronization -> {
                    getSendExamResultErrorMessage(state.result)
                }
                is RequestReportState.SendExam.Error.Unexpected -> {
                    stringResource(Res.string.an_unexpected_error_occurred)
                }
            }
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = errorMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = errorColor,
            )
        }
    }
}

// Animates between the available telemedicine centers, then shows the error for the current state.
@Composable
private fun telemedicineCenterSection(
    requestReportState: RequestReportState,
    telemedicineCenters: State<List<TelemedicineCenterItem>>,
    onSelectTelemedicineCenterRequest: (TelemedicineCenterItem) -> Unit,
    selectedTelemedicineCenter: State<TelemedicineCenterItem?>,
    errorColor: Color,
) {
    // AnimatedContent starts a transition whenever the list changes by equality. Passing the
    // lambda's centers argument, rather than reading the State again, lets the outgoing content
    // keep showing the old list during the animation.
    AnimatedContent(telemedicineCenters.value) { centers ->
        telemedicineCenterContent(
            requestReportState,
            onSelectTelemedicineCenterRequest,
            selectedTelemedicineCenter,
            centers
        )
    }
    // This second AnimatedContent is keyed on the whole state, so every state change runs a
    // transition here, even when the error content looks the same.
    AnimatedContent(requestReportState) { state ->
        errorContent(errorColor, state)
    }
}

/**
 * Wraps checkoutConfirmContent in AnimatedContent keyed on the whole state. Each state change
 * swaps the content with a transition, and the content receives the target state.
 */
@Composable
private fun checkoutSection(
    requestReportState: RequestReportState,
    onCheckoutConfirmRequest: () -> Unit,
) {
    AnimatedContent(requestReportState) { state ->
        checkoutConfirmContent(onCheckoutConfirmRequest, state)
    }
}

/**
 * Wraps errorStateContent in the same kind of AnimatedContent, so the error area changes with an
 * animation whenever the state object changes.
 */
@Composable
private fun errorSection(
    requestReportState: RequestReportState,
    errorColor: Color,
) {
    AnimatedContent(requestReportState) { state ->
        errorStateContent(errorColor, state)
    }
}

/**
 * Wraps completeButtonContent in AnimatedContent keyed on the state. It forwards the completion
 * callback and errorColor to each target state's content.
 */
@Composable
private fun completeSection(
    requestReportState: RequestReportState,
    onCompleteButtonRequest: () -> Unit,
    errorColor: Color,
) {
    AnimatedContent(requestReportState) { state ->
        completeButtonContent(onCompleteButtonRequest, errorColor, state)
    }
}

// Shows a progress indicator while the request is busy, otherwise the "try again" text.
@Composable
private fun RowScope.tryAgainLabel(requestReportState: RequestReportState) {
    // While isBusy is true, the button shows a 24dp spinner in onPrimary so it contrasts with the
    // button's background. Otherwise it shows the try_again text.
    if (isBusy(requestReportState)) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = stringResource(Res.string.try_again),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * The AnimatedVisibilityScope receiver restricts this function to AnimatedVisibility content. The
 * button is disabled while isBusy is true, so onTryAgainRequest cannot fire again during a retry.
 */
@Composable
private fun AnimatedVisibilityScope.tryAgainSection(
    onTryAgainRequest: () -> Unit,
    requestReportState: RequestReportState
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Button(
            onClick = onTryAgainRequest,
            enabled = !isBusy(requestReportState)
        ) {
            tryAgainLabel(requestReportState)
        }
    }
}

/**
 * Draws the radio look with checked and unchecked icons rather than a RadioButton. The row has no
 * click handling of its own; any interaction must come from internalModifier.
 */
@Composable
private fun telemedicineCenterItem(
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    internalModifier: Modifier,
) {
    Row(
        modifier = internalModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon depends only on isSelected; it is decorative and always tinted with the primary
        // color.
        Icon(
            imageVector = if (isSelected) {
                Icons.Default.RadioButtonChecked
            } else {
                Icons.Default.RadioButtonUnchecked
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // The name fills the remaining width after the 18dp icon and the 8dp spacing.
        Text(
            text = telemedicineCenter.name,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Half-transparent variant of the center row.
@Composable
private fun fadedTelemedicineCenterItem(
    modifier: Modifier,
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
) {
    // Alpha 0.5f is applied before the caller's modifier, so the whole row, icon and text
    // together, is drawn at half opacity.
    telemedicineCenterItem(isSelected, telemedicineCenter, Modifier.alpha(0.5f).then(modifier))
}

/**
 * These accessors only return State.value. When one is called inside a composable, that composable
 * subscribes to the state and recomposes when it changes.
 */
private fun telemedicineCenters(state: State<List<TelemedicineCenterItem>>): List<TelemedicineCenterItem> = state.value

private fun selectedTelemedicineCenter(state: State<Uuid>): Uuid = state.value

private fun selectTelemedicineCenterCircleState(state: State<CircleState>): CircleState = state.value

private fun checkoutCircleState(state: State<CircleState>): CircleState = state.value

private fun sendingExamCircleState(state: State<CircleState>): CircleState = state.value

private fun requestCircleState(state: State<CircleState>): CircleState = state.value

private fun telemedicineCenterLabel(state: State<String>): String = state.value

private fun sendingExamLabel(state: State<String>): String = state.value

private fun requestReportLabel(state: State<String>): String = state.value

/**
 * Returns the composition held by the result, which is nullable and may be null while loading.
 */
private fun animatedSuccess(result: LottieCompositionResult): LottieComposition? = result.value
