/*
 * Renders the NIBP leak-test panel: target-pressure and duration inputs, a status block with live
 * pressure and progress, Start and Stop buttons, and a results summary. It holds no test logic;
 * every value arrives as a parameter, and every edit or button press goes back out through a
 * callback. The caller therefore owns all state and must pass updated values back before a field
 * or label changes. Input validity is recomputed from the current strings on each recomposition
 * and decides whether Start is enabled. The measured height picks a stacked or side-by-side
 * layout, and a custom scrollbar follows the card's scroll position.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.current_pressure
import zalnenex.app.generated.resources.duration
import zalnenex.app.generated.resources.duration_must_be_between
import zalnenex.app.generated.resources.enter_value_between_0_and_300
import zalnenex.app.generated.resources.final_pressure
import zalnenex.app.generated.resources.inactive
import zalnenex.app.generated.resources.initial_pressure
import zalnenex.app.generated.resources.leak_rate
import zalnenex.app.generated.resources.measuring_leak
import zalnenex.app.generated.resources.pressure_delta
import zalnenex.app.generated.resources.pressurizing
import zalnenex.app.generated.resources.range_0_300
import zalnenex.app.generated.resources.stabilizing_pressure
import zalnenex.app.generated.resources.start_test
import zalnenex.app.generated.resources.status_text
import zalnenex.app.generated.resources.stop_test
import zalnenex.app.generated.resources.target
import zalnenex.app.generated.resources.target_pressure
import zalnenex.app.generated.resources.test_duration
import zalnenex.app.generated.resources.test_results
import zalnenex.app.generated.resources.time_remaining

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.shared.utils.toString

/**
 * The two inputs are raw text held by the caller. If an update callback ignores a value, the field
 * keeps showing its old text. nibpLeakTestResult is null until a result exists. In that case every
 * result row shows N/A, except test duration, which falls back to 0s.
 */
@Composable
fun NibpLeakTestView(
    modifier: Modifier = Modifier,
    nibpLeakTestState: NibpLeakTestState,
    nibpLeakTestResult: NibpLeakTestResult?,
    targetPressure: String,
    leakTestDuration: String,
    leakTestProgress: Float,
    leakTestTimeRemaining: Int,
    currentPressure: Float,
    onUpdateLeakTestTargetPressure: (String) -> Unit,
    onUpdateLeakTestDuration: (String) -> Unit,
    onStartLeakTest: () -> Unit,
    onStopLeakTest: () -> Unit,
) {

    /**
     * Computed properties for input validation
     */
    val isTargetPressureValid = targetPressure.replace(',', '.').toFloatOrNull()?.let { it in 0f..300f } == true

    // Target pressure accepts a comma as the decimal separator. "12,5" is rewritten to "12.5",
    // parses to 12.5 and is valid. "300.1" fails the 0..300 range, and "." or a cleared field
    // parse to null. The == true turns that null into false. Duration must be a whole number from
    // 1 to 60, so "0", "61", "1.5" and an empty string are all invalid.
    val isDurationValid = leakTestDuration.toIntOrNull()?.let { it in 1..60 } == true

    // The card's verticalScroll and the scrollbar adapter share this single state, so the
    // scrollbar always tracks the card's real position. remember keeps the offset across
    // recompositions.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)

    // It is written from the measured height inside BoxWithConstraints. All three AnimatedContent
    // blocks below read it, so the inputs, buttons and leak-rate row switch layout together.
    var isCompactLayout by remember { mutableStateOf(false) }

    // Keying remember on the test state rebuilds this value whenever the state changes. The fields
    // are therefore editable only in IDLE and locked during PRESSURIZING, STABILIZING and
    // MEASURING, so the inputs cannot change while a test runs.
    var isTextFieldEnabled by remember(nibpLeakTestState) {
        mutableStateOf(nibpLeakTestState == NibpLeakTestState.IDLE)
    }

    // BoxWithConstraints exposes maxHeight for the layout choice below. It also hosts the
    // scrollbar, which is aligned against the box's right edge.
    BoxWithConstraints {
        // Heights of 350.dp or less pick the stacked layout. For example, 300.dp or exactly 350.dp
        // stacks the inputs and buttons vertically, while 400.dp places them side by side.
        isCompactLayout = maxHeight <= 350.dp

        // The caller's modifier goes on the card, with verticalScroll appended. On a short screen
        // the whole card scrolls instead of clipping the results section.
        ElevatedCard(
            modifier = modifier.verticalScroll(scrollState)
        ) {

            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {

                // AnimatedContent animates the switch between the column and row arrangements. Its
                // lambda parameter shadows the outer flag, so during a transition each copy of the
                // content lays out for the value it was created with.
                AnimatedContent(
                    isCompactLayout
                ) { isCompactLayout ->
                    val pressureTextFieldRegex = remember { "^\\d*[.,]?\\d*$".toRegex() }

                    if (isCompactLayout) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // In the stacked layout, the regex is the only filter on this field.
                            // Supporting text appears only while the value is outside 0..300 or
                            // unparsable, and the field shows its error state at the same time.
                            OutlinedTextField(
                                value = targetPressure,
                                onValueChange = {
                                    if (it.matches(pressureTextFieldRegex)) {
                                        onUpdateLeakTestTargetPressure(it)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = isTextFieldEnabled,
                                label = {
                                    Text(
                                        text = stringResource(Res.string.target_pressure),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false,
                                    )
                                },
                                supportingText = if (!isTargetPressureValid) {
                                    { Text(text = stringResource(Res.string.enter_value_between_0_and_300),) }
                                } else null,
                                isError = !isTargetPressureValid,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal,
                                    imeAction = ImeAction.Next,
                                ),
                                singleLine = true,
                            )

                            // Every keystroke goes straight to the caller, unfiltered.
                            // KeyboardType.Number is only a keyboard hint, so pasted or non-digit
                            // text can still arrive. isDurationValid catches such text and it
                            // disables Start.
                            OutlinedTextField(
                                value = leakTestDuration,
                                onValueChange = onUpdateLeakTestDuration,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = isTextFieldEnabled,
                                label = {
                                    Text(
                                        text = stringResource(Res.string.test_duration),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false,
                                    )
                                },
                                supportingText = {
                                    if (!isDurationValid) {
                                        // The duration message is right-aligned in labelMedium and
                                        // may wrap to two lines. The field is not single-line, so
                                        // a longer message does not force the layout to clip.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End,
                                        ) {
                                            Text(
                                                text = stringResource(Res.string.duration_must_be_between),
                                                overflow = TextOverflow.Ellipsis,
                                                softWrap = false,
                                                maxLines = 2,
                                                style = MaterialTheme.typography.labelMedium
                                            )
                                        }
                                    }
                                },
                                isError = !isDurationValid,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                ),
                                singleLine = false,
                            )
                        }
                    } else {
                        // The fixed 105.dp height keeps the row the same size whether or not
                        // either field shows supporting text. Both fields have weight 1f and split
                        // the width equally.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(105.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The wide target field also caps the text at six characters, so
                            // "300.00" is accepted but "300.000" is dropped. Its label and range
                            // hint use shorter strings to fit half the width.
                            OutlinedTextField(
                                value = targetPressure,
                                onValueChange = {
                                    if (it.matches(pressureTextFieldRegex) && it.length <= 6) {
                                        onUpdateLeakTestTargetPressure(it)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = isTextFieldEnabled,
                                label = {
                                    Text(
                                        text = stringResource(Res.string.target),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false,
                                    )
                                },
                                supportingText = if (!isTargetPressureValid) {
                                    { Text(text = stringResource(Res.string.range_0_300),) }
                                } else null,
                                isError = !isTargetPressureValid,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal,
                                    imeAction = ImeAction.Next,
                                ),
                                singleLine = true,
                            )

                            // This has the same unfiltered behaviour and validation as the stacked
                            // duration field, with a shorter label for the half-width slot.
                            OutlinedTextField(
                                value = leakTestDuration,
                                onValueChange = onUpdateLeakTestDuration,
                                modifier = Modifier.weight(1f),
                                enabled = isTextFieldEnabled,
                                label = {
                                    Text(
                                        text = stringResource(Res.string.duration),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        softWrap = false,
                                    )
                                },
                                supportingText = {
                                    if (!isDurationValid) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End,
                                        ) {
                                            Text(
                                                text = stringResource(Res.string.duration_must_be_between),
                                                overflow = TextOverflow.Ellipsis,
                                                softWrap = false,
                                                maxLines = 2,
                                                style = MaterialTheme.typography.labelMedium
                                            )
                                        }
                                    }
                                },
                                isError = !isDurationValid,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                ),
                                singleLine = false,
                            )
                        }
                    }
                }


                // The status block reflects whatever state, pressure and progress the caller last
                // supplied. It performs no timing of its own.
                Column(modifier = Modifier.fillMaxWidth()) {
                    // This when has no else branch, so it must cover every test state to compile.
                    // Adding a state to that type requires a matching status string here.
                    val stateText = when (nibpLeakTestState) {
                        NibpLeakTestState.IDLE -> stringResource(Res.string.inactive)
                        NibpLeakTestState.PRESSURIZING -> stringResource(Res.string.pressurizing)
                        NibpLeakTestState.STABILIZING -> stringResource(Res.string.stabilizing_pressure)
                        NibpLeakTestState.MEASURING -> stringResource(Res.string.measuring_leak)
                    }

                    Text(
                        text = "${stringResource(Res.string.status_text)}: $stateText",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The live pressure goes through formatText with its default of one decimal
                    // place and is shown with an mmHg suffix.
                    Text(
                        text = "${stringResource(Res.string.current_pressure)}: ${
                            currentPressure.formatText()
                        } mmHg",
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The progress bar and countdown exist only in MEASURING, so leaving that
                    // state removes their animation state. animateFloatAsState starts at its first
                    // target value. On re-entering MEASURING, the bar therefore appears at the
                    // current progress instead of sliding up from zero.
                    if (nibpLeakTestState == NibpLeakTestState.MEASURING) {
                        // Each new leakTestProgress restarts a 200 ms EaseInOutCubic tween from
                        // the value currently shown. This smooths jumps between progress updates
                        // arriving from the caller.
                        val fraction by animateFloatAsState(
                            targetValue = leakTestProgress,
                            animationSpec = tween(200, easing = EaseInOutCubic)
                        )
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The remaining time is the caller's integer, shown unchanged with an "s"
                        // suffix.
                        Text(
                            text = "${stringResource(Res.string.time_remaining)}: ${leakTestTimeRemaining}s",
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }


                // Start needs IDLE and two valid inputs. IDLE with "150" and "30" enables it, but
                // "150" with "0", or any non-IDLE state, disables it.
                AnimatedContent(isCompactLayout) { isCompactLayout ->
                    val isStartLeakButtonEnabled = nibpLeakTestState == NibpLeakTestState.IDLE &&
                            isTargetPressureValid && isDurationValid
                    // Stop is enabled only in the three active states, and the else branch covers
                    // IDLE. Start and Stop can never be enabled at the same time, though in IDLE
                    // with invalid inputs neither is.
                    val isStopLeakButtonEnabled = when (nibpLeakTestState) {
                        NibpLeakTestState.PRESSURIZING,
                        NibpLeakTestState.STABILIZING,
                        NibpLeakTestState.MEASURING -> true
                        else -> false
                    }

                    if (isCompactLayout) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Button(
                                onClick = onStartLeakTest,
                                enabled = isStartLeakButtonEnabled,
                                content = {
                                    Text(text = stringResource(Res.string.start_test))
                                }
                            )

                            // In both layouts, Stop uses the theme's error color for its container
                            // and onError for its content.
                            Button(
                                onClick = onStopLeakTest,
                                enabled = isStopLeakButtonEnabled,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError
                                ),
                                content = {
                                    Text(text = stringResource(Res.string.stop_test))
                                }
                            )
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // In the wide layout both buttons have weight 1f and share the row
                            // width equally. In the stacked layout each keeps its natural width,
                            // centered.
                            Button(
                                onClick = onStartLeakTest,
                                modifier = Modifier.weight(1f),
                                enabled = isStartLeakButtonEnabled,
                                content = {
                                    Text(text = stringResource(Res.string.start_test))
                                }
                            )

                            Button(
                                onClick = onStopLeakTest,
                                modifier = Modifier.weight(1f),
                                enabled = isStopLeakButtonEnabled,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError
                                ),
                                content = { Text(text = stringResource(Res.string.stop_test)) }
                            )
                        }
                    }
                }


                // The results section is always shown, even before any test has run. It reads
                // every value from nibpLeakTestResult through safe calls.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(Res.string.test_results),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${stringResource(Res.string.initial_pressure)}:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // A null result or a null initialPressure both reach formatText as null,
                        // so the row reads "N/A mmHg".
                        Text(
                            text = "${nibpLeakTestResult?.initialPressure.formatText()} mmHg",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${stringResource(Res.string.final_pressure)}:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "${nibpLeakTestResult?.finalPressure.formatText()} mmHg",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${stringResource(Res.string.pressure_delta)}:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // A delta above 10 is drawn in the error color. Exactly 10, anything
                        // lower, or a missing value uses primary. For example, 12.3 shows in error
                        // color, while 10.0 and N/A show in primary.
                        Text(
                            text = "${nibpLeakTestResult?.pressureDelta.formatText()} mmHg",
                            color = if (nibpLeakTestResult?.pressureDelta != null && nibpLeakTestResult.pressureDelta > 10f) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    // In the compact layout the leak-rate label and value stack vertically,
                    // because the longer "mmHg/min" value may not fit beside the label.
                    AnimatedContent(
                        isCompactLayout
                    ) { isCompactLayout ->
                        if (isCompactLayout) {
                            Column {
                                Text(
                                    text = "${stringResource(Res.string.leak_rate)}:",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The leak rate uses two decimal places, unlike the other
                                // pressures, which use formatText's default of one.
                                Text(
                                    text = "${nibpLeakTestResult?.leakRate.formatText(2)} mmHg/min",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "${stringResource(Res.string.leak_rate)}:",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    text = "${nibpLeakTestResult?.leakRate.formatText(2)} mmHg/min",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "${stringResource(Res.string.test_duration)}:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The duration uses an elvis fallback instead of formatText, so a missing
                        // result shows "0s" rather than N/A.
                        Text(
                            text = "${nibpLeakTestResult?.testDuration ?: 0}s",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }


                }
            }
        }

        // The scrollbar comes after the card inside the box, so it draws on top at the right edge.
        // Its adapter wraps the same scrollState that scrolls the card.
        InpScrollbarView(
            adapter = scrollAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

/**
 * Formats a nullable float with the given number of decimal places, or "N/A" when absent
 */
private fun Float?.formatText(
    decimalPlaces: Int = 1
): String = this?.toString(decimalPlaces) ?: "N/A"
