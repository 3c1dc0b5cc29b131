/*
 * Renders the editable header of an anesthetic record: an optional sync warning, a chart preview
 * chosen by ChartPreviewState, the exam date, and fields for reference code, patient, procedure,
 * staff and establishment. The composable keeps no record data of its own. Every value comes in as
 * a parameter, and every edit, selection request or clear goes back out through a callback, so the
 * caller owns the data and must recompose with new values before a change appears. One scroll
 * state is shared by the scrolling column and a scrollbar drawn over its right edge.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.auxiliary1_text
import zalnenex.app.generated.resources.auxiliary2_text
import zalnenex.app.generated.resources.anesthetist_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.failed_to_generate_chart
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.procedure_text
import zalnenex.app.generated.resources.reference_code_text
import zalnenex.app.generated.resources.surgeon_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartColors
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartConfig
import vet.inpulse.anestheticReportChartBuilder.AnestheticReportChartView
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.viewModels.ChartPreviewState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SimpleErrorMessageView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * Free-text fields (reference code, procedure) send each keystroke to their callback. Selector
 * fields only signal a change request or a clear, so the caller decides how a patient, staff
 * member or establishment is picked. A null referenceCode or procedure is shown as an empty field.
 */
@Composable
fun AnestheticRecordInfoView(
    modifier: Modifier = Modifier,
    chartPreviewState: ChartPreviewState,
    examDate: String?,
    referenceCode: String?,
    speciesErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    procedure: String?,
    patientName: String,
    anesthetistName: String,
    surgeonName: String,
    firstAuxiliaryName: String,
    secondAuxiliaryName: String,
    establishmentName: String,
    onProcedureChanged: (String) -> Unit,
    onReferenceCodeChanged: (String) -> Unit,
    onPatientChangeRequest: () -> Unit,
    onAnesthetistChangeRequest: () -> Unit,
    onSurgeonChangeRequest: () -> Unit,
    onEstablishmentChangeRequest: () -> Unit,
    onFirstAuxiliaryChangeRequest: () -> Unit,
    onSecondAuxiliaryChangeRequest: () -> Unit,
    onPatientClearAction: () -> Unit,
    onAnesthetistClearAction: () -> Unit,
    onSurgeonClearAction: () -> Unit,
    onEstablishmentClearAction: () -> Unit,
    onFirstAuxiliaryClearAction: () -> Unit,
    onSecondAuxiliaryClearAction: () -> Unit
) {
    // The focus manager is read here in composable scope because the tap-gesture lambda below is
    // not a composable and cannot read composition locals itself.
    val focusManager = LocalFocusManager.current
    // Remembered so the scroll position survives recomposition. The same instance drives both the
    // column's verticalScroll and the scrollbar adapter, which keeps the scrollbar in step with
    // the content.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)
    // The theme's acquisition colors are used below to recolor the chart's signal series.
    val acquisitionColors = acquisitionColorsStyle.current
    // The Box stacks the scrollbar on top of the column so it can be aligned to the Box's right
    // edge.
    Box {
        // The end padding equals the scrollbar thickness and is applied before verticalScroll, so
        // it stays outside the scrolled area and the overlaid scrollbar never covers field
        // content.
        Column(
            modifier = modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                // Tapping outside the fields clears the current focus
                .pointerInput(Unit) {
                    // With the key Unit, this gesture handler is set up once and not restarted on
                    // recomposition, so it keeps the focus manager captured on the first pass.
                    detectTapGestures(onTap = {
                        focusManager.clearFocus()
                    })
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The banner appears whenever the message is non-null, including an empty string.
            if (syncErrorMessage != null) {
                SyncErrorMessageView(
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    message = syncErrorMessage
                )
            }

            // The whole state object is the animation target, so a change between states, or a
            // Success carrying different chart data, triggers a transition. Idle and Loading both
            // render nothing, so no loading indicator is shown here.
            AnimatedContent(targetState = chartPreviewState) { state ->
                when (state) {
                    is ChartPreviewState.Idle, is ChartPreviewState.Loading -> {}
                    is ChartPreviewState.Success -> {
                        // The configuration starts from the chart's defaults and overrides only
                        // the ecg, nibp, ppg and temperature colors with theme values. Every other
                        // setting keeps its default.
                        AnestheticReportChartView(
                            modifier = Modifier.fillMaxWidth(),
                            chartData = state.chartData,
                            config = AnestheticReportChartConfig.default().copy(
                                colors = AnestheticReportChartColors.default().copy(
                                    ecg = acquisitionColors.ecg,
                                    nibp = acquisitionColors.nibp,
                                    ppg = acquisitionColors.ppg,
                                    temperature = acquisitionColors.temperature,
                                )
                            )
                        )
                    }
                    is ChartPreviewState.Failed -> {
                        // On failure, a localized label is shown together with the error carried
                        // by the Failed state.
                        SimpleErrorMessageView(
                            modifier = Modifier.fillMaxWidth(),
                            label = stringResource(Res.string.failed_to_generate_chart),
                            cause = state.error,
                            icon = { Icon(Icons.Default.Warning, contentDescription = null) }
                        )
                    }
                }
            }

            // A null or blank date hides the whole block. For example, "   " shows nothing, while
            // "12/03" shows the label and the value.
            if(!examDate.isNullOrBlank()) {
                // The date label and value are right-aligned, unlike the left-aligned fields
                // below.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = stringResource(Res.string.date_of_exam),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = examDate,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // The Done IME action is set here, but no keyboard action handler is passed in this
            // call.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = referenceCode.orEmpty(),
                label = stringResource(Res.string.reference_code_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                onValueChange = { onReferenceCodeChanged(it) },
            )

            // The patient selector is the only field that receives an error message, and that
            // message is the species error.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = patientName,
                label = stringResource(Res.string.patient_text),
                errorMessage = speciesErrorMessage,
                onRequestValueChanged = onPatientChangeRequest,
                onClearAction = onPatientClearAction
            )

            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = procedure.orEmpty(),
                label = stringResource(Res.string.procedure_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                onValueChange = { onProcedureChanged(it) }
            )

            // The divider separates the patient and procedure section from the staff and
            // establishment selectors. Its bottom padding spaces it from the first selector.
            HorizontalDivider(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))

            // The selectors appear in this order: anesthetist, surgeon, establishment, first
            // auxiliary, second auxiliary. This differs from the parameter order, so check each
            // label and callback pairing when editing.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = anesthetistName,
                label = stringResource(Res.string.anesthetist_text),
                onRequestValueChanged = onAnesthetistChangeRequest,
                onClearAction = onAnesthetistClearAction
            )

            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = surgeonName,
                label = stringResource(Res.string.surgeon_text),
                onRequestValueChanged = onSurgeonChangeRequest,
                onClearAction = onSurgeonClearAction
            )

            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = establishmentName,
                label = stringResource(Res.string.establishment_text),
                onRequestValueChanged = onEstablishmentChangeRequest,
                onClearAction = onEstablishmentClearAction
            )

            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = firstAuxiliaryName,
                label = stringResource(Res.string.auxiliary1_text),
                onRequestValueChanged = onFirstAuxiliaryChangeRequest,
                onClearAction = onFirstAuxiliaryClearAction
            )

            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = secondAuxiliaryName,
                label = stringResource(Res.string.auxiliary2_text),
                onRequestValueChanged = onSecondAuxiliaryChangeRequest,
                onClearAction = onSecondAuxiliaryClearAction
            )
        }

        // The scrollbar sits at the right edge, centered vertically, and stays visible even when
        // no scrolling is in progress.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = adapterScroll,
            alwaysVisible = true,
        )
    }
}

/**
 * The preview only opens an empty MaterialTheme, so it renders nothing from this view.
 */
@Preview
@Composable
fun AnestheticRecordInfoViewPreview() {
    MaterialTheme(){
    }
}
