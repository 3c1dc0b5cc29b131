/*
 * Draws the settings for an ECG filter pipeline's three filters (high-pass, low-pass and notch),
 * each in its own card with an on/off switch. The view keeps no state of its own: every switch,
 * slider or segment change builds a new EcgAnalysisFilterPipeline with copy and hands it to
 * onChangeConfig. The caller must pass that pipeline back in for the change to show. FilterConfig
 * supplies each card and its switch, and SliderWithRange draws the labelled slider inside it.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cutoff_frequency
import zalnenex.app.generated.resources.frequency_text
import zalnenex.app.generated.resources.high_pass
import zalnenex.app.generated.resources.low_pass
import zalnenex.app.generated.resources.notch
import zalnenex.app.generated.resources.width_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.utils.rounded
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.SingleSliderView
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.utils.UtilityFrequency

/**
 * Expects the high-pass and low-pass filter definitions to be FilterDefinition.Butter and the
 * notch one to be FilterDefinition.Notch; any other subtype fails the casts below with a
 * ClassCastException. The range parameters set the slider bounds, and enabled turns off the
 * switches, sliders and frequency buttons together.
 */
@Composable
fun FilterConfigurationView(
    modifier: Modifier,
    pipeline: EcgAnalysisFilterPipeline,
    enabled: Boolean,
    onChangeConfig: (EcgAnalysisFilterPipeline) -> Unit,
    highPassRange: ClosedFloatingPointRange<Float> = 0.05f..1f,
    lowPassRange: ClosedFloatingPointRange<Float> = 30f..150f,
    notchWidthRange: ClosedFloatingPointRange<Float> = 5f..15f
) {
    // Resolved once and shared by the high-pass and low-pass sliders.
    val cutoffTitle = stringResource(Res.string.cutoff_frequency)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each block reads its filter from the current pipeline, so every callback copies this
        // exact snapshot.
        val highPassFilter = pipeline.highPassFilter
        // The same precision is used for the title text, the slider label and the rounding of
        // stored values, so the stored cutoff matches the one shown.
        val highPassPrecision = 2
        // The title shows the current cutoff inline, formatted with formatAsStringOrDashIfNull at
        // highPassPrecision and followed by "Hz".
        FilterConfig(
            enabled = enabled,
            title = "${stringResource(Res.string.high_pass)}: ${
                (highPassFilter.filter as FilterDefinition.Butter).cutoffFrequency
                    .formatAsStringOrDashIfNull(highPassPrecision)
            }Hz",
            active = highPassFilter.isActive,
            onCheckedChange = remember(pipeline, highPassFilter, onChangeConfig) {
                {
                    // Only isActive changes, and the other two filters carry over from the
                    // pipeline. remember is keyed on pipeline, filter and callback so the lambda
                    // is rebuilt whenever any of them changes; a stale lambda would copy an old
                    // pipeline and drop newer edits.
                    onChangeConfig(
                        pipeline.copy(
                            highPassFilter = highPassFilter.copy(
                                isActive = it
                            )
                        )
                    )
                }
            }
        ) {
            // The slider is active only when the filter is switched on and the whole view is
            // enabled.
            SliderWithRange(
                title = cutoffTitle,
                active = highPassFilter.isActive && enabled,
                value = (highPassFilter.filter as FilterDefinition.Butter).cutoffFrequency,
                onValueChange = remember(pipeline, highPassFilter, onChangeConfig) { {
                    // The raw slider value is passed through rounded with highPassPrecision before
                    // it is stored in the Butter definition.
                    onChangeConfig(
                        pipeline.copy(
                            highPassFilter = highPassFilter.copy(
                                filter = (highPassFilter.filter as FilterDefinition.Butter).copy(
                                    cutoffFrequency = it.rounded(highPassPrecision)
                                )
                            )
                        )
                    )
                } },
                precision = highPassPrecision,
                range = highPassRange,
                steps = 18
            )
        }

        // Same pattern as the high-pass block, but cutoffs are shown and stored with zero
        // decimals.
        val lowPassFilter = pipeline.lowPassFilter
        val lowPassPrecision = 0
        // With the default range, the cutoff label spans 30 to 150 Hz.
        FilterConfig(
            enabled = enabled,
            title = "${stringResource(Res.string.low_pass)}: ${
                (lowPassFilter.filter as FilterDefinition.Butter).cutoffFrequency
                    .formatAsStringOrDashIfNull(lowPassPrecision)
            }Hz",
            active = lowPassFilter.isActive,
            onCheckedChange = remember(pipeline, lowPassFilter, onChangeConfig) {
                {
                    // Toggles only the low-pass filter's isActive and leaves its cutoff as it is.
                    onChangeConfig(
                        pipeline.copy(
                            lowPassFilter = lowPassFilter.copy(
                                isActive = it
                            )
                        )
                    )
                }
            }
        ) {
            SliderWithRange(
                title = cutoffTitle,
                active = lowPassFilter.isActive && enabled,
                value = (lowPassFilter.filter as FilterDefinition.Butter).cutoffFrequency,
                onValueChange = remember(pipeline, lowPassFilter, onChangeConfig) { {
                    // Rounds to precision 0 before storing, so a drag to 87.6 is passed to rounded
                    // with precision 0 before it is saved.
                    onChangeConfig(
                        pipeline.copy(
                            lowPassFilter = lowPassFilter.copy(
                                filter = (lowPassFilter.filter as FilterDefinition.Butter).copy(
                                    cutoffFrequency = it.rounded(lowPassPrecision)
                                )
                            )
                        )
                    )
                } },
                precision = lowPassPrecision,
                range = lowPassRange,
                steps = 23
            )
        }

        // The notch card has two controls: a utility-frequency selector and a width slider. Its
        // title shows the width, not the frequency.
        val notchFilter = pipeline.notchFilter
        val notchPrecision = 0
        // Width is formatted with zero decimals, like the slider below.
        FilterConfig(
            enabled = enabled,
            title = "${stringResource(Res.string.notch)} - ${stringResource(Res.string.width_text)}: ${
                (notchFilter.filter as FilterDefinition.Notch).width
                    .formatAsStringOrDashIfNull(notchPrecision)
            }Hz",
            active = notchFilter.isActive,
            onCheckedChange = remember(pipeline, notchFilter, onChangeConfig) {
                {
                    // Switching the notch off keeps its frequency, width and isAuto, so they come
                    // back when it is turned on again.
                    onChangeConfig(
                        pipeline.copy(
                            notchFilter = notchFilter.copy(
                                isActive = it
                            )
                        )
                    )
                }
            }
        ) {
            // The frequency label and the segmented buttons sit on one row above the width slider.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(Res.string.frequency_text),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )

                // An automatic notch filter is represented by the UNKNOWN frequency entry
                SettingsSingleChoiceSegmentedButtonsView(
                    items = UtilityFrequency.entries,
                    activeItem = if (notchFilter.isAuto) UtilityFrequency.UNKNOWN
                    else UtilityFrequency.parseValue((notchFilter.filter as FilterDefinition.Notch).notchFrequency.toInt()),
                    itemContent = { item -> Text(text = item.toString()) },
                    isDisabled = remember(enabled) { { !enabled } },
                    onItemSelected = remember(pipeline, notchFilter, onChangeConfig) {
                        {
                            // A selection stores the entry's value as notchFrequency and sets
                            // isAuto only for UNKNOWN. The display side maps isAuto back to
                            // UNKNOWN; otherwise it truncates notchFrequency with toInt and passes
                            // it to parseValue.
                            onChangeConfig(
                                pipeline.copy(
                                    notchFilter = notchFilter.copy(
                                        filter = (notchFilter.filter as FilterDefinition.Notch).copy(
                                            notchFrequency = it.value
                                        ),
                                        isAuto = it == UtilityFrequency.UNKNOWN
                                    )
                                )
                            )
                        }
                    }
                )
            }

            // The width slider uses the width text as its label instead of the shared cutoff
            // title.
            SliderWithRange(
                title = stringResource(Res.string.width_text),
                active = notchFilter.isActive && enabled,
                value = (notchFilter.filter as FilterDefinition.Notch).width,
                onValueChange = remember(pipeline, notchFilter, onChangeConfig) { {
                    // Width is passed to rounded with precision 0 and stored in the Notch
                    // definition; frequency and isAuto are left untouched.
                    onChangeConfig(
                        pipeline.copy(
                            notchFilter = notchFilter.copy(
                                filter = (notchFilter.filter as FilterDefinition.Notch).copy(
                                    width = it.rounded(notchPrecision)
                                )
                            )
                        )
                    )
                } },
                precision = notchPrecision,
                range = notchWidthRange,
                steps = 9
            )
        }
    }
}

/**
 * A label followed by a SingleSliderView that takes the remaining width. The increment passed as
 * frequencyRange is the range span divided by steps, then rounded with the given precision. With
 * the high-pass defaults, (1 - 0.05) / 18 is about 0.0528 before rounding at precision 2. With the
 * low-pass defaults, 120 / 23 is about 5.22 before rounding at precision 0.
 */
@Composable
private fun SliderWithRange(
    title: String,
    active: Boolean,
    value: Float,
    precision: Int,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary
        )

        // weight(1f) gives the slider all the row space the label does not use. steps must be
        // nonzero, or the increment division gives infinity.
        SingleSliderView(
            modifier = Modifier.weight(1f),
            value = value,
            range = range,
            onValueChange = onValueChange,
            frequencyRange = ((range.endInclusive - range.start) / steps).rounded(precision),
            frequencyRangePrecision = precision,
            textStyle = MaterialTheme.typography.bodySmall,
            enabled = active,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        )
    }
}

/**
 * Wraps one filter's controls in a Card. The title row has a Switch that reflects active and
 * reports toggles through onCheckedChange. The switch is disabled when enabled is false, but the
 * content is still drawn.
 */
@Composable
private fun FilterConfig(
    enabled: Boolean,
    title: String,
    active: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Card {
        // The title string is wrapped in an AnnotatedString. rightView ignores the argument it
        // receives and always draws the switch.
        SettingsSectionItemView(
            title = AnnotatedString(title),
            content = content,
            rightView = { _ ->
                Switch(
                    checked = active,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled
                )
            }
        )
    }
}
