/*
 * Shows a panel for editing an EcgAnalysisFilterPipeline's high-pass, low-pass and notch filters.
 * Each filter gets a card with a switch that toggles its isActive flag and a panel below it with
 * the filter's controls. The view keeps no state of its own. Every edit builds a new pipeline with
 * copy and passes it to onChangeConfig, so the caller must store that pipeline and pass it back in
 * for the change to show. Switches depend only on enabled, while sliders also need their filter to
 * be active.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import zalnenex.app.generated.resources.automatic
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

@Composable
fun FilterConfigurationView(
    modifier: Modifier,
    pipeline: EcgAnalysisFilterPipeline,
    enabled: Boolean,
    onChangeConfig: (EcgAnalysisFilterPipeline) -> Unit,
    highPassRange: ClosedFloatingPointRange<Float> = 0.05f..1.0f,
    lowPassRange: ClosedFloatingPointRange<Float> = 30.0f..150.0f,
    notchWidthRange: ClosedFloatingPointRange<Float> = 5.0f..15.0f,
) {
    // The cutoff label is looked up once here and shared by the high-pass and low-pass sliders.
    val cutoff = stringResource(Res.string.cutoff_frequency)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        /*
         * High Pass
         */
        val highPassFilter = pipeline.highPassFilter
        // The same precision formats the title and rounds new slider values, so the stored cutoff
        // matches the text shown.
        val highPassPrecision = 2
        val highPassFrequency = highPassFilter.filter
            .cutoffFrequency
        val highPassFrequencyText = highPassFrequency.formatAsStringOrDashIfNull(precision = highPassPrecision)
        val highPassText = "${stringResource(Res.string.high_pass)}: ${highPassFrequencyText}Hz"

        // The remember keys rebuild the lambda whenever the pipeline, the filter or the callback
        // changes. A lambda kept from an older pipeline would copy stale values and undo edits
        // made since.
        FilterConfig(
            enabled = enabled,
            title = highPassText,
            active = highPassFilter.isActive,
            onCheckedChange = remember(pipeline, highPassFilter, onChangeConfig) {
                { isActive ->
                    onChangeConfig(
                        pipeline.copy(
                            highPassFilter = highPassFilter.copy(isActive = isActive),
                        )
                    )
                }
            }
        ) {
            // With range 0.05..1.0 and 18 steps, the step size is (1.0 - 0.05) / 18 ≈ 0.0528,
            // which rounds at two decimals to 0.05.
            SliderWithRange(
                title = cutoff,
                active = highPassFilter.isActive && enabled,
                value = highPassFilter.filter.cutoffFrequency,
                precision = highPassPrecision,
                range = highPassRange,
                steps = 18,
                onValueChange = remember(pipeline, highPassFilter, onChangeConfig) {
                    { newFrequency ->
                        onChangeConfig(
                            pipeline.copy(
                                highPassFilter = highPassFilter.copy(
                                    filter = highPassFilter.filter.copy(
                                        cutoffFrequency = newFrequency.rounded(highPassPrecision),
                                    ),
                                ),
                            )
                        )
                    }
                }
            )
        }

        /*
         * Low Pass
         */
        val lowPassFilter = pipeline.lowPassFilter
        // Zero precision keeps the low-pass cutoff in whole hertz, both in the title and when a
        // new value is stored.
        val lowPassPrecision = 0
        val lowPassFrequency = lowPassFilter.filter.cutoffFrequency
        val lowPassFrequencyText = lowPassFrequency.formatAsStringOrDashIfNull(precision = lowPassPrecision)
        val lowPassText = "${stringResource(Res.string.low_pass)}: ${lowPassFrequencyText}Hz"

        // This section follows the same pattern as the high-pass section: the switch copies only
        // isActive, and the slider copies only the cutoff.
        FilterConfig(
            enabled = enabled,
            title = lowPassText,
            active = lowPassFilter.isActive,
            onCheckedChange = remember(pipeline, lowPassFilter, onChangeConfig) {
                { isActive ->
                    onChangeConfig(
                        pipeline.copy(
                            lowPassFilter = lowPassFilter.copy(isActive = isActive),
                        )
                    )
                }
            }
        ) {
            // With range 30..150 and 23 steps, the step size is 120 / 23 ≈ 5.22, which rounds with
            // zero precision to 5 Hz.
            SliderWithRange(
                title = cutoff,
                active = lowPassFilter.isActive && enabled,
                value = lowPassFilter.filter.cutoffFrequency,
                precision = lowPassPrecision,
                range = lowPassRange,
                steps = 23,
                onValueChange = remember(pipeline, lowPassFilter, onChangeConfig) {
                    { newFrequency ->
                        onChangeConfig(
                            pipeline.copy(
                                lowPassFilter = lowPassFilter.copy(
                                    filter = lowPassFilter.filter.copy(
                                        cutoffFrequency = newFrequency.rounded(lowPassPrecision),
                                    ),
                                ),
                            )
                        )
                    }
                }
            )
        }

        /*
         * Notch
         */
        val notchFilter = pipeline.notchFilter
        val notchPrecision = 0
        // The notch title shows the filter's width with no decimals, not its centre frequency.
        val notchFrequency = notchFilter.filter
            .width
            .formatAsStringOrDashIfNull(precision = notchPrecision)

        val notchText = stringResource(Res.string.notch) + " - " + stringResource(Res.string.width_text) + ": ${notchFrequency}Hz"

        // The notch panel holds two controls: a segmented selector for the mains frequency and a
        // slider for the notch width.
        FilterConfig(
            enabled = enabled,
            title = notchText,
            active = notchFilter.isActive,
            onCheckedChange = remember(pipeline, notchFilter, onChangeConfig) {
                { isActive ->
                    onChangeConfig(
                        pipeline.copy(
                            notchFilter = notchFilter.copy(isActive = isActive),
                        )
                    )
                }
            }
        ) {

            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.frequency_text),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Auto mode is shown as UNKNOWN, which is labelled as automatic. Otherwise the
                // stored float is cut to an Int before parsing, so 50.0f becomes 50.
                val frequency: UtilityFrequency = if (notchFilter.isAuto) {
                    UtilityFrequency.UNKNOWN
                } else {
                    UtilityFrequency.parseValue(
                        notchFilter.filter.notchFrequency.toInt()
                    )
                }

                // Whether these buttons are enabled depends only on the view's enabled flag, not
                // on whether the notch is active. Picking an item always writes that item's value
                // into notchFrequency, even for UNKNOWN, and sets isAuto only for UNKNOWN.
                SettingsSingleChoiceSegmentedButtonsView(
                    itemIsEnabled = { enabled },
                    items = UtilityFrequency.entries,
                    value = frequency,
                    onSelectedItemChanged = remember(pipeline, notchFilter, onChangeConfig) {
                        { newFrequency ->
                            onChangeConfig(
                                pipeline.copy(
                                    notchFilter = notchFilter.copy(
                                        filter = notchFilter.filter
                                            .copy(notchFrequency = newFrequency.value.toFloat()),
                                        isAuto = newFrequency == UtilityFrequency.UNKNOWN,
                                    ),
                                )
                            )
                        }
                    },
                    getItemLabel = { it: UtilityFrequency ->
                        when (it) {
                            // This when is an expression with no else branch, so it must list
                            // every UtilityFrequency entry. Adding an entry to the enum means
                            // adding a label branch here.
                            UtilityFrequency.UNKNOWN -> stringResource(Res.string.automatic)
                            // Both fixed mains frequencies use the same label, built from the
                            // entry's numeric value.
                            UtilityFrequency._50Hz,
                            UtilityFrequency._60Hz -> "${it.value}Hz"
                        }
                    },
                )
            }

            // With range 5..15 and 9 steps, the step size is 10 / 9 ≈ 1.11, which rounds with zero
            // precision to 1 Hz.
            SliderWithRange(
                title = stringResource(Res.string.width_text),
                active = notchFilter.isActive && enabled,
                value = notchFilter.filter.width,
                precision = notchPrecision,
                range = notchWidthRange,
                steps = 9,
                onValueChange = remember(pipeline, notchFilter, onChangeConfig) {
                    { newWidth ->
                        onChangeConfig(
                            pipeline.copy(
                                notchFilter = notchFilter.copy(
                                    filter = notchFilter.filter.copy(
                                        width = newWidth.rounded(notchPrecision),
                                    ),
                                ),
                            )
                        )
                    }
                }
            )
        }
    }
}

/**
 * Wraps one filter section in a Card. The title and a Switch go into a SettingsSectionItemView as
 * its trailing icon, and the filter's controls go in as its support panel. The switch shows active
 * and reports taps through onCheckedChange, but it is disabled whenever enabled is false.
 */
@Composable
private fun FilterConfig(
    enabled: Boolean,
    title: String,
    active: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
    ) {
        // The plain title string is wrapped in an AnnotatedString to suit this item view's title
        // parameter.
        SettingsSectionItemView(
            title =  AnnotatedString(title),
            trailingIcon = {
                Switch(
                    checked = active,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled,
                )
            },
            supportPanel = content,
        )
    }
}

/**
 * Draws a secondary-coloured label next to a SingleSliderView that fills the rest of the row. The
 * step size is derived from the range and the steps count, and values, rounding and enabling are
 * passed through unchanged.
 */
@Composable
private fun SliderWithRange(
    title: String,
    active: Boolean,
    value: Float,
    precision: Int,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // The step size is the range's span divided by steps, rounded at the given precision. For
        // the high-pass range, for example, 0.95 / 18 becomes 0.05. Weight 1 lets the slider take
        // whatever width the label leaves free.
        SingleSliderView(
            value = value,
            valueRange = range,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1.0f),
            step = (range.endInclusive - range.start).div(steps).rounded(precision = precision),
            precision = precision,
            enabled = active,
            textStyle = MaterialTheme.typography.bodySmall,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        )
    }
}
