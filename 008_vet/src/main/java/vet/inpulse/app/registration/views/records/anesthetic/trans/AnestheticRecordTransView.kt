/*
 * Renders the intra-anesthesia section of an anesthetic record as a scrollable form. The form is
 * driven entirely by caller state: every value arrives as a parameter, and every edit or button
 * press goes back out through a callback. The composable itself keeps only its scroll position, so
 * the caller must pass updated values back in before any change appears on screen. The start time
 * is display-only, and the end time is changed or cleared through requests to the caller. The
 * events and infusions buttons share one enabled flag, and when that flag is false an
 * error-coloured hint appears. A vertical scrollbar overlays the column and shares its scroll
 * state.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.anesthetic_empty_anesthesia_start_hint_text
import zalnenex.app.generated.resources.anesthetic_end_text
import zalnenex.app.generated.resources.anesthetic_events_text
import zalnenex.app.generated.resources.anesthetic_induction_medication_text
import zalnenex.app.generated.resources.anesthetic_infusions_text
import zalnenex.app.generated.resources.anesthetic_start_text
import zalnenex.app.generated.resources.nerve_block_text
import zalnenex.app.generated.resources.pre_anesthetic_medication_text
import zalnenex.app.generated.resources.ventilation_text
import kotlinx.datetime.Clock
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.Ventilation

/**
 * Stateless form. Each nullable text parameter is shown as an empty string when null, so a null
 * value and an empty value look the same to the user.
 */
@Composable
fun AnestheticRecordTransView(
    modifier: Modifier = Modifier,
    ventilation: Ventilation,
    anesthesiaStart: String?,
    anesthesiaEnd: String?,
    nerveBlock: String?,
    preAnestheticMedication: String?,
    anestheticInductionMedication: String?,
    managesButtonsEnabled: Boolean,
    getVentilationText: (Ventilation) -> String,
    onVentilationChanged: (Ventilation) -> Unit,
    onAnesthesiaEndChangeRequest: () -> Unit,
    onNerveBlockChanged: (String) -> Unit,
    onPreAnestheticMedicationChanged: (String) -> Unit,
    onAnestheticInductionMedicationChanged: (String) -> Unit,
    onManageEventsButtonRequest: () -> Unit,
    onManageInfusionsButtonRequest: () -> Unit,
    onAnesthesiaEndClearAction: () -> Unit
) {
    // The focus manager is read here, in composable scope, so the tap handler below can clear
    // focus from whichever field currently holds it.
    val focusManager = LocalFocusManager.current
    // This single scroll state drives both the column's verticalScroll and the scrollbar adapter,
    // which keeps the overlay scrollbar in step with the column. Because it is remembered, the
    // scroll position survives recomposition.
    val scrollState = rememberScrollState()
    val adapter = inpRememberScrollbarAdapter(scrollState)
    Box {
        // The scrollbar style's thickness becomes the column's end padding, so field content is
        // not drawn underneath the scrollbar aligned at CenterEnd.
        val style = inpLocalScrollbarStyle.current
        Column(
            modifier = modifier
                .padding(end = style.thickness)
                .verticalScroll(scrollState)
                // Tapping outside of the fields clears the focus
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so this tap detector is set up once and is
                    // not restarted when the composable recomposes. A tap that lands on the column
                    // background, outside the fields, triggers clearFocus.
                    detectTapGestures { focusManager.clearFocus() }
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Every Ventilation entry is offered, in declaration order. Item labels come from the
            // caller's getVentilationText, and a selection is only reported upward; the shown
            // choice changes when the caller passes a new ventilation value.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selected = ventilation,
                itemsList = Ventilation.entries,
                label = stringResource(Res.string.ventilation_text),
                getItemText = { getVentilationText(it) },
                onItemSelected = { onVentilationChanged(it) },
            )
            // The field is readOnly and its onValueChange is a no-op. The start time can therefore
            // change only when the caller supplies a different anesthesiaStart.
            OutlinedTextField(
                value = anesthesiaStart ?: "",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { Text(text = stringResource(Res.string.anesthetic_start_text)) }
            )
            // Tapping this field asks the caller to change the end time; the clear action also
            // reaches the caller.
            SelectorField(
                modifier = Modifier.fillMaxWidth(),
                value = anesthesiaEnd ?: "",
                label = stringResource(Res.string.anesthetic_end_text),
                onChangeRequest = onAnesthesiaEndChangeRequest,
                onClearAction = onAnesthesiaEndClearAction
            )
            // The nerve block and pre-anesthetic fields request the Next IME action, and the
            // induction medication field requests Done, which marks it as the last typed field in
            // the form.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = nerveBlock ?: "",
                label = stringResource(Res.string.nerve_block_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                onValueChangeRequest = onNerveBlockChanged
            )
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = preAnestheticMedication ?: "",
                label = stringResource(Res.string.pre_anesthetic_medication_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                onValueChangeRequest = onPreAnestheticMedicationChanged
            )
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = anestheticInductionMedication ?: "",
                label = stringResource(Res.string.anesthetic_induction_medication_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                onValueChangeRequest = onAnestheticInductionMedicationChanged
            )
            // This inner column groups the two buttons with the hint so that the hint sits
            // directly beneath them, using the same 8.dp spacing as the outer column.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Both buttons have weight(1f), so the row width is split evenly between them.
                    // For example, a 400.dp row leaves 384.dp after the 16.dp gap, giving each
                    // button 192.dp.
                    ElevatedButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        enabled = managesButtonsEnabled,
                        onClick = onManageEventsButtonRequest,
                        content = { Text(text = stringResource(Res.string.anesthetic_events_text)) }
                    )
                    ElevatedButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        enabled = managesButtonsEnabled,
                        onClick = onManageInfusionsButtonRequest,
                        content = { Text(text = stringResource(Res.string.anesthetic_infusions_text)) }
                    )
                }
                // Visibility is the inverse of the buttons' enabled flag. When
                // managesButtonsEnabled is false, both buttons are disabled and the hint animates
                // in; when it is true, the hint is hidden.
                AnimatedVisibility(
                    visible = !managesButtonsEnabled,
                    content = {
                        Text(
                            text = stringResource(Res.string.anesthetic_empty_anesthesia_start_hint_text),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                )
            }
        }
        // The scrollbar is declared after the column inside the Box, so it is drawn on top of the
        // column's end edge rather than taking up layout space of its own.
        InpScrollbarView(
            adapter = adapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

/**
 * Preview with all optional text fields set to null and the buttons enabled, so the hint stays
 * hidden.
 */
@Preview
@Composable
fun AnestheticRecordTransViewPreview() {
    MaterialTheme {
        // The start time is the current instant as formatted by its toString. getVentilationText
        // returns the same fixed label for every entry, and all callbacks are no-ops.
        AnestheticRecordTransView(
            ventilation = Ventilation.SPONTANEOUS,
            anesthesiaStart = Clock.System.now().toString(),
            nerveBlock = null,
            preAnestheticMedication = null,
            anestheticInductionMedication = null,
            anesthesiaEnd = null,
            managesButtonsEnabled = true,
            getVentilationText = {"Моноресп."},
            onVentilationChanged = {},
            onAnesthesiaEndChangeRequest = {},
            onNerveBlockChanged = {},
            onPreAnestheticMedicationChanged = {},
            onAnestheticInductionMedicationChanged = {},
            onManageEventsButtonRequest = {},
            onManageInfusionsButtonRequest = {},
            onAnesthesiaEndClearAction = {}
        )
    }
}
