/*
 * Renders a scrollable form of preoperative anesthetic fields whose values come in as parameters
 * and whose edits go out through callbacks, so the caller owns the record and feeds each change
 * back in. The whole-number fields display the caller's integers and only send filtered digit
 * strings outward. Temperature and CRT instead keep their own text plus a copy of the last Float
 * they emitted, because partial decimal input such as "-" cannot be shown through a Float. That
 * text is rebuilt from the caller's value only when that value stops matching the recorded copy.
 * One ScrollState drives both the column and the scrollbar beside it, tapping the column clears
 * focus, and the preview at the end fills every parameter with sample values.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiac_frequency_text
import zalnenex.app.generated.resources.respiratory_frequency_text
import zalnenex.app.generated.resources.temperature_text
import zalnenex.app.generated.resources.crt_text
import zalnenex.app.generated.resources.hours_fasting_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.patient_state_text
import zalnenex.app.generated.resources.asa_classification_text
import zalnenex.app.generated.resources.pain_scale_text
import zalnenex.app.generated.resources.hydration_level_text
import zalnenex.app.generated.resources.expand_more_details_information
import zalnenex.app.generated.resources.other_exams_text
import zalnenex.app.generated.resources.ongoing_medication_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState

/**
 * Compose implementation of the AnestheticRecord
 * that uses Text Fields.
 *
 * Components for data collection related to
 * preoperative anesthetic medical records.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun AnestheticRecordPreView(
    modifier: Modifier = Modifier,
    cardiacFrequency: Int?,
    respiratoryFrequency: Int?,
    temperature: Float?,
    temperatureUnitSuffix: String = "°C",
    crt: Float?,
    hoursInFasting: Int?,
    patientState: PatientState,
    asaClassification: ASA,
    painScale: Pain,
    hydrationLevel: Hydration,
    otherExamsDescription: String?,
    ongoingMedicationDescription: String?,
    getPatientStateText: (PatientState) -> String,
    getClassificationASAText: (ASA) -> String,
    getPainText: (Pain) -> String,
    getHydrationText: (Hydration) -> String,
    onCardiacFrequencyChanged: (String) -> Unit,
    onRespiratoryFrequencyChanged: (String) -> Unit,
    onTemperatureChanged: (String) -> Unit,
    onCrtChanged: (String) -> Unit,
    onHoursInFastingChanged: (String) -> Unit,
    onPatientStateChanged: (PatientState) -> Unit,
    onAsaClassificationChanged: (ASA) -> Unit,
    onPainScaleChanged: (Pain) -> Unit,
    onHydrationLevelChanged: (Hydration) -> Unit,
    onOtherExamsDescriptionChanged: (String) -> Unit,
    onOngoingMedicationDescriptionChanged: (String) -> Unit,
) {
    // The focus manager is captured here so the tap handler on the column can clear focus, which
    // dismisses the on-screen keyboard when the user taps outside a field.
    val localFocusManager = LocalFocusManager.current

    // Declare a reference for the current component's scrollbar.
    val currentInpScrollbar = rememberScrollState()
    // The adapter wraps the same ScrollState the column scrolls with, so the scrollbar both
    // reflects and moves the column's position.
    val currentInpScrollbarAdapter = inpRememberScrollbarAdapter(currentInpScrollbar)

    // Accepts only an optionally signed decimal number.
    val temperatureRegex = remember { Regex("[-]?[\\d]*[.]?[\\d]*") }
    // Store both the String value of the temperature
    // and the corresponding Float value.
    val temperatureState = remember { mutableStateOf(temperature) }
    // True whenever the caller's temperature differs from the last value recorded here, for
    // example after the caller loads another record or passes back a value other than the one just
    // emitted.
    val temperatureStateChanged = temperature != temperatureState.value
    // The Boolean is the remember key, so the block reruns each time it flips, both when a
    // mismatch appears and when the recorded value catches up. Each run rebuilds the text from the
    // caller's value. While the key is unchanged, the text the user typed survives recomposition
    // even if it is not a complete number.
    val temperatureTextState = remember(temperatureStateChanged) {
        // Recording the caller's value here makes the comparison above false again, so later
        // recompositions keep the text until the caller's value moves again.
        temperatureState.value = temperature
        mutableStateOf(
            if (temperature != null) {
                // Whole numbers are shown without a fraction: 37.0f gives "37", while 36.5f keeps
                // "36.5". A null temperature yields an empty field.
                if (temperature % 1.0 == 0.0) {
                    temperature.toInt().toString()
                } else {
                    temperature.toString()
                }
            } else {
                ""
            },
        )
    }
    // Store both the String value of the CRT
    // and the corresponding Float value.
    val crtState = remember { mutableStateOf(crt) }
    // Same rule as for temperature, applied to CRT: a mismatch between the caller's crt and the
    // recorded copy triggers a rebuild of the CRT text below.
    val crtStateChanged = crt != crtState.value
    val crtTextState = remember(crtStateChanged) {
        crtState.value = crt
        mutableStateOf(
            if (crt != null) {
                // For example, crt 2f is shown as "2" and 1.5f stays "1.5".
                if (crt % 1.0 == 0.0) {
                    crt.toInt().toString() // Remove decimal places.
                } else {
                    crt.toString()
                }
            } else {
                ""
            },
        )
    }

    // The Box layers the scrollbar over the column's right edge. The column's end padding, equal
    // to the scrollbar thickness, keeps the fields from sitting under it.
    Box {
        Column(
            modifier = modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(currentInpScrollbar)
                .pointerInput(
                    Unit,
                    remember(localFocusManager) {
                        // The handler is remembered per focus manager and the pointerInput key is
                        // Unit, so the tap detector is set up once rather than restarted on every
                        // recomposition.
                        PointerInputEventHandler {
                            // A tap on the column clears focus from whichever field currently
                            // holds it.
                            detectTapGestures(
                                onTap = { localFocusManager.clearFocus() },
                            )
                        }
                    },
                ),
        ) {
            /* ********************************************************************************************************
             * CARDIAC FREQUENCY AND RESPIRATORY FREQUENCY
             ******************************************************************************************************** */
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = cardiacFrequency?.toString() ?: "",
                label = stringResource(Res.string.cardiac_frequency_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChangeRequest = remember(onCardiacFrequencyChanged) {
                    { stringValue: String ->
                        // Keep only digits, limited to 3 of them.
                        val onlyDigits = stringValue.filter { it.isDigit() }
                        // Example: "12a34" filters to "1234" and is cut to "123". An empty or
                        // all-letter input gives "", and the callback still fires with it. The
                        // range 0 until min(length, 3) never exceeds the string, so substring
                        // stays in bounds.
                        val first3 = onlyDigits.substring(0 until onlyDigits.length.coerceAtMost(3))
                        // Holds by construction after the truncation above.
                        require(first3.length <= 3)
                        // The caller receives a string, not an Int. What the field shows next
                        // comes only from the cardiacFrequency the caller passes back.
                        onCardiacFrequencyChanged(first3)
                    }
                },
            )
            // Respiratory frequency follows the same digit-only pattern as cardiac frequency, with
            // a two-digit cap.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = respiratoryFrequency?.toString() ?: "",
                label = stringResource(Res.string.respiratory_frequency_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChangeRequest = remember(onRespiratoryFrequencyChanged) {
                    { stringValue: String ->
                        // Keep only digits, limited to 2 of them.
                        val onlyDigits = stringValue.filter { it.isDigit() }
                        // Example: "123" becomes "12", and "9x" becomes "9".
                        val first2 = onlyDigits.substring(0 until onlyDigits.length.coerceAtMost(2))
                        require(first2.length <= 2)
                        // As above, the displayed value depends only on the respiratoryFrequency
                        // passed back in.
                        onRespiratoryFrequencyChanged(first2)
                    }
                },
            )
            /* ********************************************************************************************************
             * TEMPERATURE AND CRT
             ******************************************************************************************************** */
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = temperatureTextState.value,
                label = "${stringResource(Res.string.temperature_text)} " +
                    "($temperatureUnitSuffix)",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next,
                ),
                onValueChangeRequest = remember(
                    temperatureRegex,
                    temperatureTextState,
                    onTemperatureChanged,
                ) {
                    { stringValue: String ->
                        if (stringValue.matches(temperatureRegex) && stringValue.length <= 5) {
                            // Only allow numbers and decimal point and limit to 5 length.
                            temperatureTextState.value = stringValue
                            // Input reaching here matched the whole pattern and is at most five
                            // characters. So "-12.5" and "36.55" pass, while "36.555" or "3a" are
                            // dropped and the field keeps its previous text. toFloatOrNull gives
                            // null for "", "-" or ".". The recorded copy is updated before the
                            // callback, so when the caller passes the same Float back, the
                            // comparison stays false and the typed text is kept.
                            temperatureState.value = stringValue.toFloatOrNull()
                            // The callback gets the Float's string form, so "36.50" is sent as
                            // "36.5", and a null parse is sent as the text "null".
                            onTemperatureChanged(
                                temperatureState.value.toString(),
                            )
                        }
                    }
                },
            )
            // CRT reuses the temperature pattern, so it also accepts a leading minus and a decimal
            // point, but it has no length cap. Input that does not match is dropped and the field
            // keeps its previous text.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = crtTextState.value,
                label = stringResource(Res.string.crt_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChangeRequest = remember(
                    temperatureRegex,
                    crtTextState,
                    onCrtChanged,
                ) {
                    { stringValue: String ->
                        if (stringValue.matches(temperatureRegex)) {
                            // Only allow numbers and decimal point.
                            crtTextState.value = stringValue
                            // As for temperature, the recorded copy is set before the callback so
                            // the caller's echo of this Float leaves the typed text in place. An
                            // input of "" or "." parses to null.
                            crtState.value = stringValue.toFloatOrNull()
                            // The caller receives the parsed Float as text, for example "2.50" is
                            // sent as "2.5", and the text "null" is sent when nothing parsed.
                            onCrtChanged(
                                crtState.value.toString(),
                            )
                        }
                    }
                },
            )
            /* ********************************************************************************************************
             * HOURS IN FASTING
             ******************************************************************************************************** */
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = hoursInFasting?.toString() ?: "",
                label = stringResource(Res.string.hours_fasting_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                onValueChangeRequest = remember(onHoursInFastingChanged) {
                    { stringValue: String ->
                        // Keep only digits, limited to 2 of them.
                        val onlyDigits = stringValue.filter { it.isDigit() }
                        // Hours in fasting uses the same filter with a two-digit cap, so "100"
                        // becomes "10". The shown value again comes from the hoursInFasting passed
                        // back.
                        val first2 = onlyDigits.substring(0 until onlyDigits.length.coerceAtMost(2))
                        require(first2.length <= 2)
                        onHoursInFastingChanged(first2)
                    }
                },
            )
            /* ********************************************************************************************************
             * PATIENT STATE AND OTHER EXAMS
             ******************************************************************************************************** */
            Text(
                text = stringResource(Res.string.patient_information),
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Options come from PatientState.entries in declaration order. The remembered wrappers
            // keep the same lambda instances across recompositions until the caller supplies a
            // different function.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selected = patientState,
                itemsList = PatientState.entries,
                label = stringResource(Res.string.patient_state_text),
                getItemText = remember(getPatientStateText) {
                    { value: PatientState -> getPatientStateText(value) }
                },
                onItemSelected = remember(onPatientStateChanged) {
                    { value: PatientState -> onPatientStateChanged(value) }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // ASA options likewise list every ASA entry, labelled by the caller's text function,
            // with asaClassification passed as the selected item.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selected = asaClassification,
                itemsList = ASA.entries,
                label = stringResource(Res.string.asa_classification_text),
                getItemText = remember(getClassificationASAText) {
                    { value: ASA -> getClassificationASAText(value) }
                },
                onItemSelected = remember(onAsaClassificationChanged) {
                    { value: ASA -> onAsaClassificationChanged(value) }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The selected item is the painScale parameter, and picking an item is forwarded
            // unchanged to onPainScaleChanged.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selected = painScale,
                itemsList = Pain.entries,
                label = stringResource(Res.string.pain_scale_text),
                getItemText = remember(getPainText) {
                    { value: Pain -> getPainText(value) }
                },
                onItemSelected = remember(onPainScaleChanged) {
                    { value: Pain -> onPainScaleChanged(value) }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Hydration follows the same pattern, listing every Hydration entry and forwarding the
            // pick to onHydrationLevelChanged.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                selected = hydrationLevel,
                itemsList = Hydration.entries,
                label = stringResource(Res.string.hydration_level_text),
                getItemText = remember(getHydrationText) {
                    { value: Hydration -> getHydrationText(value) }
                },
                onItemSelected = remember(onHydrationLevelChanged) {
                    { value: Hydration -> onHydrationLevelChanged(value) }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Heading for the two free-text fields below, with vertical padding in place of a
            // Spacer.
            Text(
                text = stringResource(Res.string.expand_more_details_information),
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Free-text field: input is forwarded unfiltered and without a length limit, and a
            // null description shows as empty.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = otherExamsDescription ?: "",
                label = stringResource(Res.string.other_exams_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next,
                ),
                onValueChangeRequest = remember(onOtherExamsDescriptionChanged) {
                    { value: String -> onOtherExamsDescriptionChanged(value) }
                },
            )
            // Same pass-through as the field above. Its Done action, shared with hours in fasting,
            // differs from the Next action on the other fields.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = ongoingMedicationDescription ?: "",
                label = stringResource(Res.string.ongoing_medication_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                onValueChangeRequest = remember(onOngoingMedicationDescriptionChanged) {
                    { value: String -> onOngoingMedicationDescriptionChanged(value) }
                },
            )
        }
        // Declared after the column inside the Box, so it is drawn on top of it at the right edge,
        // centred vertically.
        InpScrollbarView(
            adapter = currentInpScrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * Preview with fixed sample values and no-op callbacks. In an interactive preview the integer
 * fields cannot change, while temperature and CRT text still update through their local state.
 */
@Preview
@Composable
fun AnestheticRecordPreViewPreview() {
    MaterialTheme {
        // Each enum uses its first entry and its name as display text. The temperature 36.5f shows
        // as "36.5" and the crt 2f shows as "2".
        AnestheticRecordPreView(
            modifier = Modifier.fillMaxWidth(),
            cardiacFrequency = 60,
            respiratoryFrequency = 12,
            temperature = 36.5f,
            crt = 2f,
            hoursInFasting = 4,
            patientState = PatientState.entries.first(),
            asaClassification = ASA.entries.first(),
            painScale = Pain.entries.first(),
            hydrationLevel = Hydration.entries.first(),
            otherExamsDescription = "Laboratory results are normal.",
            ongoingMedicationDescription = "Aspirin 100mg daily.",
            getPatientStateText = { it.name },
            getClassificationASAText = { it.name },
            getPainText = { it.name },
            getHydrationText = { it.name },
            onCardiacFrequencyChanged = {},
            onRespiratoryFrequencyChanged = {},
            onTemperatureChanged = {},
            onCrtChanged = {},
            onHoursInFastingChanged = {},
            onPatientStateChanged = {},
            onAsaClassificationChanged = {},
            onPainScaleChanged = {},
            onHydrationLevelChanged = {},
            onOtherExamsDescriptionChanged = {},
            onOngoingMedicationDescriptionChanged = {},
        )
    }
}
