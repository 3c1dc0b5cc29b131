/*
 * Shows the device's current NIBP pressure and gain readings, lets the user enter a new
 * calibration pressure and gain, and starts or stops calibration. All data comes in as parameters
 * and every edit or action goes back out through callbacks; the only state kept here is the scroll
 * position. Field validity is recomputed from the input strings on each recomposition and passed
 * to startStopButton. That button uses the validity flags and the CalibrationState to decide
 * whether it is enabled, its colours, its label and which callback it calls.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apply_text
import zalnenex.app.generated.resources.device_info
import zalnenex.app.generated.resources.nibp_label_gainRead
import zalnenex.app.generated.resources.nibp_label_pressureRead
import zalnenex.app.generated.resources.stop_text
import zalnenex.app.generated.resources.stopping_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.deviceConfig.viewModels.CalibrationState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * A null newPressure or newGain means the matching field is empty. The caller must store the
 * values reported by the change callbacks and pass them back in, or the fields will not change.
 */
@Composable
fun NibpCalibrationView(
    modifier: Modifier = Modifier,
    calibrationState: CalibrationState,
    readPressure: Float,
    readGain: Float,
    newPressure: String?,
    newGain: String?,
    onNewPressureChange: (String?) -> Unit,
    onNewGainChange: (String?) -> Unit,
    onStartCalibration: () -> Unit,
    onStopCalibration: () -> Unit
) {
    // The same scroll state drives the scrolling Column and the scrollbar adapter, so the
    // scrollbar follows the column's offset.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
    // Valid only if the text parses as a Float within 0 to 300 inclusive. A null value or
    // unparseable text counts as invalid, so "150" is valid and "350" is not.
    val isCalibrationPressureValid =
        newPressure?.toFloatOrNull()?.let { it in 0.0f..300.0f } ?: false
    // The Float is widened to Double and checked against bounds just outside 0.9 and 1.1. This
    // lets the edge values pass: 0.9f widens to about 0.89999998 and 1.1f to about 1.10000002, and
    // both fall inside 0.8999..1.1001.
    val isGainValid = newGain?.toFloatOrNull()?.let {
        it.toDouble() in 0.8999..1.1001 // compared as Double
    } ?: false

    // The Box lets the scrollbar sit on top of the column's right edge instead of taking its own
    // space in the layout.
    Box {
        // The caller's modifier is applied to the scrolling Column, not to the outer Box.
        Column(
            modifier = modifier.verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Res.string.device_info),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            ElevatedCard(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(64.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.nibp_label_pressureRead),
                        modifier = Modifier
                            .padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // The reading is shown with the Float's default string form, with no rounding,
                    // so 120 appears as "120.0".
                    Text(
                        text = "$readPressure",
                        modifier = Modifier
                            .padding(start = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            ElevatedCard(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(64.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.nibp_label_gainRead),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "$readGain",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // The vertical padding adds space around the divider on top of the column's 8dp
            // spacing.
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp)
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The pattern allows digits with at most one dot or comma separator, so signs,
                // letters and a second separator are rejected. remember keeps a single compiled
                // Regex across recompositions.
                val pressureRegex = remember { Regex("^\\d*[.,]?\\d*$") }
                OutlinedTextField(
                    value = newPressure ?: "",
                    onValueChange = { newValue ->
                        if (pressureRegex.matches(newValue) && newValue.length <= 6) {
                            // Clearing the field reports null instead of an empty string, and
                            // validation treats null as invalid.
                            onNewPressureChange(newValue.ifBlank { null })
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Calibration pressure") },
                    supportingText = if (!isCalibrationPressureValid) {
                        { Text("Only positive numbers allowed") }
                    } else null,
                    isError = !isCalibrationPressureValid,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true
                )

                // The gain field uses the same input filter and 6-character limit as the pressure
                // field, but its validity range is the gain range checked above.
                val gainRegex = remember { Regex("^\\d*[.,]?\\d*$") }
                OutlinedTextField(
                    value = newGain ?: "",
                    onValueChange = { newValue ->
                        if (gainRegex.matches(newValue) && newValue.length <= 6) {
                            onNewGainChange(newValue.ifBlank { null })
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Gain") },
                    supportingText = if (!isGainValid) {
                        { Text("Between 0.9 and 1.1") }
                    } else null,
                    isError = !isGainValid,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true
                )
                // Only the validity flags are passed to the button, not the raw strings, so it
                // cannot enable Apply for input that fails the checks above.
                startStopButton(
                    calibrationState = calibrationState,
                    isCalibrationPressureValid = isCalibrationPressureValid,
                    isGainValid = isGainValid,
                    onStopCalibration = onStopCalibration,
                    onStartCalibration = onStartCalibration
                )
            }
        }
        // The scrollbar is aligned to the Box's vertical centre at the end edge and reads the same
        // scroll state as the column.
        InpScrollbarView(scrollAdapter, Modifier.align(Alignment.CenterEnd), isVertical = true)
    }
}

/**
 * Chooses the button's enabled state, colours, click target and label from calibrationState. Error
 * colours and the stop callback are used only while CALIBRATING; the primary colours and the start
 * callback are used for every other state.
 */
@Composable
private fun startStopButton(
    calibrationState: CalibrationState,
    isCalibrationPressureValid: Boolean,
    isGainValid: Boolean,
    onStopCalibration: () -> Unit,
    onStartCalibration: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isCalibrating = calibrationState == CalibrationState.CALIBRATING
    val buttonColor =
        if (isCalibrating) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    val buttonContentColor =
        if (isCalibrating) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary
    // This when covers all four states with no else branch. Only IDLE depends on the field
    // validity. STARTING and STOPPING are disabled so a transition cannot be triggered twice.
    // CALIBRATING is always enabled, so calibration can be stopped even if the fields are now
    // invalid.
    val isButtonEnabled = when (calibrationState) {
        CalibrationState.IDLE -> {
            isCalibrationPressureValid && isGainValid
        }

        CalibrationState.STARTING -> {
            false
        }

        CalibrationState.STOPPING -> {
            false
        }

        CalibrationState.CALIBRATING -> {
            true
        }
    }

    // The click target is chosen at composition time, so in IDLE a click calls onStartCalibration.
    // STARTING would also map to start, but the button is disabled in that state.
    ElevatedButton(
        onClick = if (isCalibrating) onStopCalibration else onStartCalibration,
        modifier = modifier,
        enabled = isButtonEnabled,
        colors = ButtonDefaults.buttonColors().copy(
            containerColor = buttonColor,
            contentColor = buttonContentColor
        )
    ) {
        // STOPPING shows the stopping text, CALIBRATING the stop text, and both IDLE and STARTING
        // fall through to the apply text.
        val text = when (calibrationState) {
            CalibrationState.STOPPING -> stringResource(Res.string.stopping_text)
            CalibrationState.CALIBRATING -> stringResource(Res.string.stop_text)
            else -> stringResource(Res.string.apply_text)
        }
        // The animation is keyed on a Boolean, so it runs only when entering or leaving STOPPING.
        // Moving between IDLE, STARTING and CALIBRATING changes the label with no transition.
        AnimatedContent(calibrationState == CalibrationState.STOPPING) { isStopping ->
            if (isStopping) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An 18dp spinner next to the label shows that a stop is in progress while the
                    // button is disabled.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp)
                    )
                    Text(text = text)
                }
            } else {
                Text(text = text)
            }
        }
    }
}
