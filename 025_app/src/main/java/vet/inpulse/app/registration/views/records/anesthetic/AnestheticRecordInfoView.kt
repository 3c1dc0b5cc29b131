/*
 * Renders the editable header of an anesthetic record as one scrollable column: an optional sync
 * warning, then a chart preview chosen by ChartPreviewState, then the exam date, then text and
 * selector fields for the record's people and place. The composable keeps no record data of its
 * own. Every value comes in as a parameter and every edit or pick goes out through a callback, so
 * the caller owns the state and must pass new values back for changes to appear. A custom
 * scrollbar lies over the column's right edge inside a Box, and both are driven by one shared
 * ScrollState.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.gestures.detectTapGestures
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
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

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
import zalnenex.app.generated.resources.temperature_text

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
 * Stateless screen body whose field values all come from the caller. Each text edit is reported
 * through its changed callback, and each selector reports a change request or a clear action
 * through its own pair of callbacks.
 */
@Composable
fun AnestheticRecordInfoView(
    modifier: Modifier = Modifier,
    chartPreviewState: ChartPreviewState,
    temperatureUnitSuffix: String,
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
    onSecondAuxiliaryClearAction: () -> Unit,
) {
    // Captured here so the tap handler below can clear focus, which also hides the soft keyboard.
    val focusManager = LocalFocusManager.current
    // This single ScrollState drives both the column's verticalScroll and the scrollbar adapter,
    // so the scrollbar thumb tracks the column's real offset.
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)
    val acquisitionColors = acquisitionColorsStyle.current
    Box {
        // The column is inset on the right by the scrollbar's thickness so that the scrollbar,
        // aligned CenterEnd in the same Box, does not cover the fields.
        val thickness = inpLocalScrollbarStyle.current.thickness
        Column(
            modifier = modifier
                .padding(end = thickness)
                .verticalScroll(scrollState)
                // Tapping outside the fields dismisses the keyboard
                .pointerInput(Unit) {
                    // Because pointerInput is keyed on Unit, this detector is not restarted on
                    // recomposition and keeps the focusManager from the first composition.
                    detectTapGestures {
                        focusManager.clearFocus()
                    }
                },
        ) {
            // The banner appears whenever the message is non-null, including an empty string. Only
            // null hides it.
            if (syncErrorMessage != null) {
                SyncErrorMessageView(
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                        )
                    },
                    syncErrorMessage = syncErrorMessage,
                )
            }

            // AnimatedContent animates whenever the target state changes by equality. Idle and
            // Loading draw nothing, so a switch from Loading to Success or Failed animates the
            // chart or error into view.
            AnimatedContent(
                targetState = chartPreviewState
            ) {
                when (it) {
                    is ChartPreviewState.Failed -> {
                        // The heading is the localized failed_to_generate_chart text, and the
                        // detail line is the error carried by the Failed state.
                        SimpleErrorMessageView(
                            modifier = Modifier.fillMaxWidth(),
                            error = stringResource(Res.string.failed_to_generate_chart),
                            message = it.error,
                            icon = {
                                Icon(
                                    imageVector = Icons.Default.Warning,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                    is ChartPreviewState.Idle -> Unit

                    is ChartPreviewState.Loading -> Unit
                    is ChartPreviewState.Success -> {
                        // The config starts from the library default and replaces only the
                        // temperature legend and four series colours. For example, a suffix of
                        // "°C" gives the label "<temperature_text> (°C)". The chart's spo2 series
                        // takes the app's ppg colour, while hrv, nibp and temperature use the
                        // colours of the same name.
                        AnestheticReportChartView(
                            modifier = Modifier.fillMaxWidth(),
                            chartData = it.chartData,
                            config = AnestheticReportChartConfig.default().copy(
                                temperatureLegendLabel = "${stringResource(Res.string.temperature_text)} ($temperatureUnitSuffix)",
                                colors = AnestheticReportChartColors.default().copy(
                                    hrv = acquisitionColors.hrv,
                                    nibp = acquisitionColors.nibp,
                                    spo2 = acquisitionColors.ppg,
                                    temperature = acquisitionColors.temperature,
                                ),
                            ),
                        )
                    }
                }
            }

            // A null, empty or whitespace-only date hides the whole block, so no label is shown
            // without a value.
            if (!examDate.isNullOrBlank()) {
                // The label and the date are stacked and aligned to the right edge.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End,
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

            // A null reference code is shown as an empty field. Each keystroke goes only to the
            // callback, so the field shows new text only after the caller passes the updated
            // referenceCode back in.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = referenceCode ?: "",
                label = stringResource(Res.string.reference_code_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                onValueChangeRequest = { onReferenceCodeChanged(it) },
            )

            // The patient selector is the only selector that receives an error message, and that
            // message comes from speciesErrorMessage.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = patientName,
                errorMessage = speciesErrorMessage,
                label = stringResource(Res.string.patient_text),
                onChangeRequest = onPatientChangeRequest,
                onClearAction = onPatientClearAction,
            )

            // This works like the reference code field. A null procedure is shown as empty, and
            // edits appear only once the caller passes them back.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = procedure ?: "",
                label = stringResource(Res.string.procedure_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                onValueChangeRequest = { onProcedureChanged(it) },
            )

            // The divider separates the patient and procedure fields above from the staff and
            // establishment selectors below, and the bottom padding adds space before the first
            // selector.
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            )

            // The remaining selectors take plain non-null names and take no error message. Each
            // one sends its change request and clear action to its own callback pair.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = anesthetistName,
                label = stringResource(Res.string.anesthetist_text),
                onChangeRequest = onAnesthetistChangeRequest,
                onClearAction = onAnesthetistClearAction,
            )

            // Surgeon selector, wired to the surgeon callbacks in the same way as the anesthetist
            // selector.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = surgeonName,
                label = stringResource(Res.string.surgeon_text),
                onChangeRequest = onSurgeonChangeRequest,
                onClearAction = onSurgeonClearAction,
            )

            // Establishment selector. Its name comes from establishmentName and its actions go to
            // the establishment callbacks.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = establishmentName,
                label = stringResource(Res.string.establishment_text),
                onChangeRequest = onEstablishmentChangeRequest,
                onClearAction = onEstablishmentClearAction,
            )

            // First auxiliary selector. The first and second auxiliaries have separate values and
            // separate callbacks, so one can be cleared without affecting the other.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = firstAuxiliaryName,
                label = stringResource(Res.string.auxiliary1_text),
                onChangeRequest = onFirstAuxiliaryChangeRequest,
                onClearAction = onFirstAuxiliaryClearAction,
            )

            // Second auxiliary selector, the last field in the scrolling column.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = secondAuxiliaryName,
                label = stringResource(Res.string.auxiliary2_text),
                onChangeRequest = onSecondAuxiliaryChangeRequest,
                onClearAction = onSecondAuxiliaryClearAction,
            )
        }

        // The scrollbar is declared after the column, so the Box draws it on top. It reads the
        // same scroll state through the adapter remembered above.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Preview entry point that wraps its contents in MaterialTheme and passes no record data or
 * callbacks.
 */
@Preview
@Composable
fun AnestheticRecordInfoViewPreview() {
    MaterialTheme {
    }
}
