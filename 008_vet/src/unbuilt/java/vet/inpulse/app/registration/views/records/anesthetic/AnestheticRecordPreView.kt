/*
 * Renders the pre-anesthetic record form as a vertically scrolling column: five numeric vital-sign
 * fields, four enum dropdowns and two free-text fields, with a custom scrollbar drawn over its
 * right edge. State is hoisted: the caller supplies every value plus a callback per field, and
 * each edit goes back out through the callback rather than being stored here. The exceptions are
 * temperature and CRT, which keep their own text state so that half-typed decimals such as "38."
 * are not lost when the caller echoes back a parsed number. Integer fields filter and truncate
 * input before calling back, and tapping anywhere in the column clears focus. A preview renders
 * the form with zeroed values.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.asa_classification_text
import zalnenex.app.generated.resources.cardiac_frequency_text
import zalnenex.app.generated.resources.crt_text
import zalnenex.app.generated.resources.expand_more_details_information
import zalnenex.app.generated.resources.hours_fasting_text
import zalnenex.app.generated.resources.hydration_level_text
import zalnenex.app.generated.resources.ongoing_medication_text
import zalnenex.app.generated.resources.other_exams_text
import zalnenex.app.generated.resources.pain_scale_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.patient_state_text
import zalnenex.app.generated.resources.respiratory_frequency_text
import zalnenex.app.generated.resources.temperature_text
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
 * Stateless apart from scroll position and the two decimal text buffers; the displayed integer and
 * description values change only when the caller passes new ones back after a callback.
 */
@Composable
fun AnestheticRecordPreView(
    modifier: Modifier = Modifier,
    cardiacFrequency: Int?,
    respiratoryFrequency: Int?,
    temperature: Float?,
    crt: Float?,
    hoursInFasting: Int?,
    patientState: PatientState,
    asaClassification: ASA,
    painScale: Pain,
    hydrationLevel: Hydration,
    otherExamsDescription: String?,
    ongoingMedicationDescription: String?,
    getPatientStateText:(PatientState)->String,
    getClassificationASAText: (ASA) -> String,
    getPainText:(Pain)->String,
    getHydrationText:(Hydration)->String,
    onCardiacFrequencyChanged: (String) -> Unit,
    onRespiratoryFrequencyChanged: (String) -> Unit,
    onTemperatureChanged:(String)->Unit,
    onCrtChanged: (String) -> Unit,
    onHoursInFastingChanged: (String) -> Unit,
    onPatientStateChanged: (PatientState) -> Unit,
    onAsaClassificationChanged: (ASA) -> Unit,
    onPainScaleChanged: (Pain)->Unit,
    onHydrationLevelChanged: (Hydration) -> Unit,
    onOtherExamsDescriptionChanged: (String) -> Unit,
    onOngoingMedicationDescriptionChanged: (String) -> Unit
) {
    // Read during composition so the tap handler below can clear focus, which dismisses the
    // keyboard when the user taps outside a field.
    val focusManager = LocalFocusManager.current

    // One scroll state drives both the column's verticalScroll and the scrollbar adapter, so the
    // scrollbar thumb tracks the column's position.
    val scrollState = rememberScrollState()
    val adapter = inpRememberScrollbarAdapter(scrollState = scrollState)

    // Accepts an optional leading minus, digits, an optional dot and more digits, with every part
    // optional: "", "-", "." and "38.5" all match, "38.5.1" and "3a" do not. It is remembered so
    // it is compiled once.
    val numberRegex = remember{Regex("[-]?[\\d]*[.]?[\\d]*")}

    // The text is rebuilt only when the incoming value differs from the last one typed here
    var temperatureValue by remember { mutableStateOf(temperature) }
    // The key is a Boolean, so the block reruns whenever the comparison flips. The block then
    // syncs temperatureValue to the incoming value, so on the next pass the key is false again and
    // the text is built once more from that same value. Typing that sets temperatureValue to what
    // the caller then returns keeps the key false, and the typed text is left as is.
    val temperatureTextValue = remember(temperature != temperatureValue) {
        temperatureValue = temperature
        mutableStateOf(
            if (temperature == null)
                ""
            else {
                // Whole numbers are shown without a fraction: 37f becomes "37", while 37.5f stays
                // "37.5".
                if (temperature % 1.0 == 0.0) {
                    temperature.toInt().toString()
                } else {
                    temperature.toString()
                }
            }
        )
    }

    // Same text-buffer scheme as temperature, keyed on whether the incoming crt differs from the
    // last value parsed locally.
    var crtValue by remember { mutableStateOf(crt)}
    val crtTextValue = remember(crt != crtValue) {
        crtValue = crt
        mutableStateOf(
            if (crt == null)
                ""
            else {
                // 2f is shown as "2" and 1.5f as "1.5".
                if (crt % 1.0 == 0.0) {
                    crt.toInt().toString()
                } else {
                    crt.toString()
                }
            }
        )
    }

    // The Box lets the scrollbar be laid over the scrolling column instead of being placed beside
    // it in the flow.
    Box(contentAlignment = Alignment.TopStart) {
        val scrollbarStyle = inpLocalScrollbarStyle.current
        // The caller's modifier is applied to the column, not the Box. The end padding is the
        // scrollbar's thickness, and it is applied before verticalScroll, so the scrolling content
        // stops short of the bar.
        Column(
            modifier.padding(end = scrollbarStyle.thickness)
                .verticalScroll(scrollState)
                .pointerInput(Unit) {
                    // Taps that no field consumes reach this detector and clear focus.
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus()
                        }
                    )
                }
        ) {

            // Keeps digits only and at most three of them, e.g. "12a34" becomes "123". An empty
            // string is forwarded when the field is cleared. The field shows the Int the caller
            // passes back, so it only changes if the caller parses and stores the string.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = cardiacFrequency?.toString() ?: "",
                labelText = stringResource(Res.string.cardiac_frequency_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChange = {
                    val formatValue = it.filter { c -> c.isDigit() }.let { v -> v.take(3) }
                    require(formatValue.length <= 3)
                    onCardiacFrequencyChanged(formatValue)
                }
            )
            // Same digit filter capped at two characters, e.g. "123" becomes "12".
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = respiratoryFrequency?.toString() ?: "",
                labelText = stringResource(Res.string.respiratory_frequency_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChange = {
                    val formatValue = it.filter { c -> c.isDigit() }.let { v -> v.take(2) }
                    require(formatValue.length <= 2)
                    onRespiratoryFrequencyChanged(formatValue)
                }
            )
            // Input is taken only if it matches the regex and is at most five characters, e.g.
            // "38.55" is accepted and "38.555" is ignored. A rejected edit leaves the text,
            // temperatureValue and the callback untouched.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = temperatureTextValue.value,
                labelText = stringResource(Res.string.temperature_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next,
                ),
                onValueChange = {
                    if (it matches numberRegex && it.length <= 5){
                        // The raw text is kept as typed, so a trailing dot or a lone minus stays
                        // visible.
                        temperatureTextValue.value = it
                        // Recording the parsed value means that when the caller passes the same
                        // number back, the remember key above stays false and the typed text is
                        // not replaced.
                        temperatureValue = it.toFloatOrNull()
                        // The callback gets Float.toString of the parsed value, not the typed
                        // text: "38." is sent as "38.0", and "" or "-" parse to null and are sent
                        // as "null".
                        onTemperatureChanged(temperatureValue.toString())
                    }
                }
            )
            // Same buffered decimal handling as temperature, but with no length limit and a Number
            // rather than a Decimal keyboard.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = crtTextValue.value,
                labelText = stringResource(Res.string.crt_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                onValueChange = {
                    if (it matches numberRegex) {
                        crtTextValue.value = it
                        crtValue = it.toFloatOrNull()
                        onCrtChanged(crtValue.toString())
                    }
                }
            )

            // Fasting hours accept at most two digits, and this is the last numeric field, so its
            // IME action is Done.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = hoursInFasting?.toString() ?: "",
                labelText = stringResource(Res.string.hours_fasting_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                onValueChange = {
                    val formatValue = it.filter { c -> c.isDigit() }.let { v -> v.take(2) }
                    require(formatValue.length <= 2)
                    onHoursInFastingChanged(formatValue)
                }
            )

            // Heading for the dropdown section.
            Text(
                text = stringResource(Res.string.patient_information),
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(8.dp))

            // Offers every PatientState entry in declaration order, labelled by the supplied text
            // function. The chosen entry is forwarded, and the shown selection follows the
            // patientState the caller passes back.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                valueDefault = patientState,
                valuesList = PatientState.entries,
                textDropDownArrow = stringResource(Res.string.patient_state_text),
                getValueText = getPatientStateText
            ) {
                onPatientStateChanged(it)
            }

            Spacer(Modifier.height(8.dp))

            // Same dropdown pattern over all ASA entries.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                valueDefault = asaClassification,
                valuesList = ASA.entries,
                textDropDownArrow = stringResource(Res.string.asa_classification_text),
                getValueText = getClassificationASAText
            ) {
                onAsaClassificationChanged(it)
            }

            Spacer(Modifier.height(8.dp))

            // Same dropdown pattern over all Pain entries.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                valueDefault = painScale,
                valuesList = Pain.entries,
                textDropDownArrow = stringResource(Res.string.pain_scale_text),
                getValueText = getPainText
            ) {
                onPainScaleChanged(it)
            }

            Spacer(Modifier.height(8.dp))

            // Same dropdown pattern over all Hydration entries.
            DropDownMenuBox(
                modifier = Modifier.fillMaxWidth(),
                valueDefault = hydrationLevel,
                valuesList = Hydration.entries,
                textDropDownArrow = stringResource(Res.string.hydration_level_text),
                getValueText = getHydrationText
            ) {
                onHydrationLevelChanged(it)
            }
            Spacer(Modifier.height(8.dp))

            // Heading for the free-text section, padded vertically to separate it from the last
            // dropdown.
            Text(
                text = stringResource(Res.string.expand_more_details_information),
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Free text with no filtering; a null description is shown as an empty field.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = otherExamsDescription ?: "",
                labelText = stringResource(Res.string.other_exams_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next,
                ),
                onValueChange = {
                    onOtherExamsDescriptionChanged(it)
                }
            )

            // Free text with no filtering, ending the form with a Done action.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = ongoingMedicationDescription ?: "",
                labelText = stringResource(Res.string.ongoing_medication_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                onValueChange = {
                    onOngoingMedicationDescriptionChanged(it)
                }
            )
        }
        // Declared after the column so it draws on top of it, pinned to the centre of the right
        // edge and shown even when not scrolling.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            scrollbarAdapter = adapter,
            alwaysVisible = true
        )
    }
}

/**
 * Preview with zeroed vitals and no-op callbacks; temperature 0f and crt 0f go through the
 * whole-number branch and display as "0".
 */
@Preview
@Composable
fun AnestheticRecordPreViewPreview(){
    MaterialTheme{
        AnestheticRecordPreView(
            cardiacFrequency = 0,
            respiratoryFrequency = 0,
            temperature = 0f,
            crt = 0f,
            hoursInFasting = 0,
            patientState = PatientState.STABLE,
            asaClassification = ASA.ASA_I,
            painScale = Pain.NONE,
            hydrationLevel = Hydration.NORMAL,
            otherExamsDescription = "N/A",
            ongoingMedicationDescription = null,
            getPatientStateText = { patientState -> getPatientStateText(patientState) },
            getClassificationASAText = { classificationASA -> getClassificationASAText(classificationASA) },
            getPainText = { pain -> pain.getLabelText() },
            getHydrationText = { hydration -> hydration.getLabelText() },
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
            onOngoingMedicationDescriptionChanged = {}
        )
    }
}
