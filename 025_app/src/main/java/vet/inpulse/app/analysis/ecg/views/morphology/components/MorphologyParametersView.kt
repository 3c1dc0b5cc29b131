/*
 * Shows the ECG morphology parameters measured for one lead inside a card, and draws nothing until
 * both the parameters and the complex axis are available. A scrollable list holds the duration,
 * amplitude and extra sections, a divider and a mean electrical axis block, with a scrollbar laid
 * over it. The caller owns the managing state: each selector button reports a fixed enum value
 * through onManagingStateChanged, and a selector is highlighted only when the passed managingState
 * equals that value. The axis block passes settings clicks to onCalculationMethodSettingsRequest,
 * so the caller shows the settings dialog, as the preview does with local state.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerticalDistribute
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.mean_electrical_axis
import zalnenex.app.generated.resources.parameters_text
import zalnenex.app.generated.resources.sets_calculation_of_the_cardiac_axis
import zalnenex.app.generated.resources.view_the_reference_chart_of_ecg

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead

/**
 * Entry point for the parameter panel. The only state it keeps itself is the help dialog flag;
 * managingState may be null, which leaves every selector unhighlighted.
 */
@Composable
fun MorphologyParametersView(
    modifier: Modifier = Modifier,
    selectedEcgLead: EcgLead,
    managingState: EcgMorphologyManagingState?,
    parameters: EcgMorphologyParameters?,
    complexAxis: EcgMorphologyComplexAxis?,
    onManagingStateChanged: (EcgMorphologyManagingState) -> Unit,
    onCalculationMethodSettingsRequest: () -> Unit
) {
    // Nothing is composed while either value is null, so everything below may read parameters and
    // complexAxis without safe calls.
    if (parameters == null || complexAxis == null) return

    // The list and the scrollbar must use the same state, because the adapter is built from it and
    // this keeps the thumb in step with the list.
    val scrollState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(scrollState)

    // The theme's onPrimary color, used only to tint the info icon in the title.
    val contentColor = MaterialTheme.colorScheme.onPrimary

    // Remembered across recompositions; the info icon sets it to true and dismissing the help
    // dialog sets it back to false.
    var parametersInfoHelpDialogIsVisible by remember { mutableStateOf(false) }

    // The title is the localized label, a space and the enum name of the lead, so EcgLead.D1
    // yields "<label> D1"; only its plain text is passed to the title view.
    val parametersText = buildAnnotatedString {
        this.append(stringResource(Res.string.parameters_text))
        this.append(" ")
        this.append(selectedEcgLead.name)
    }

    ElevatedCard(
        modifier = modifier.padding(start = 8.dp, bottom = 8.dp),
    ) {
        SectionCardTitleView(
            title = parametersText.text,
            titleAlign = TextAlign.Start,
            trailingIcon = {
                InpTooltipView(
                    contentDescription = stringResource(Res.string.view_the_reference_chart_of_ecg)
                ) {
                    // The icon is made clickable directly; clip comes before clickable so the
                    // touch feedback stays circular, and the description comes from the wrapping
                    // tooltip.
                    Icon(
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(18.dp)
                            .clickable { parametersInfoHelpDialogIsVisible = true },
                        imageVector = Icons.Outlined.Info,
                        contentDescription = null,
                        tint = contentColor
                    )
                }
            }
        )

        // The Box stacks the scrollbar on top of the list, since it is composed after the
        // LazyColumn and aligned to the centre of the end edge.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Five items in a fixed order: durations, amplitudes, T integral, divider and axis.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(),
                state = scrollState
            ) {
                // The duration selector is highlighted only for PARAMETER_DURATION, and clicking
                // it always reports that value, never null.
                item {
                    // The PR interval and PR segment rows are fed by the pq fields of the
                    // parameters.
                    MorphologyDurationParametersView(
                        modifier = Modifier
                            .padding(8.dp)
                            .animateItem(),
                        pDurationValue = parameters.pDuration,
                        prIntervalValue = parameters.pqInterval,
                        prSegmentValue = parameters.pqSegment,
                        qrsDurationValue = parameters.qrsDuration,
                        qtIntervalValue = parameters.qtInterval,
                        qtcIntervalValue = parameters.qtcInterval,
                        stSegmentValue = parameters.stSegment,
                        tDurationValue = parameters.tDuration,
                        isDurationPointsSelected = managingState == EcgMorphologyManagingState.PARAMETER_DURATION,
                        onDurationPointsShowRequest = {
                            onManagingStateChanged(EcgMorphologyManagingState.PARAMETER_DURATION)
                        }
                    )
                }

                item {
                    // Unlike the duration and integral sections, this one receives the whole
                    // managingState and the callback, so it works out its own highlighted
                    // selectors; the ST elevation row is fed by stGap.
                    MorphologyAmplitudesParametersView(
                        modifier = Modifier
                            .padding(8.dp)
                            .animateItem(),
                        pAmplitudeValue = parameters.pAmp,
                        qAmplitudeValue = parameters.qAmp,
                        rAmplitudeValue = parameters.rAmp,
                        sAmplitudeValue = parameters.sAmp,
                        tAmplitudeValue = parameters.tAmp,
                        stElevationValue = parameters.stGap,
                        managingState = managingState,
                        onManagingStateChanged = onManagingStateChanged
                    )
                }

                item {
                    // The T integral selector works like the duration one: highlighted only for
                    // INTEGRAL_T, and a click reports INTEGRAL_T.
                    MorphologyExtraParameterView(
                        modifier = Modifier
                            .padding(8.dp)
                            .animateItem(),
                        integralTValue = parameters.tIntegral,
                        isIntegralTPointSelected = managingState == EcgMorphologyManagingState.INTEGRAL_T,
                        onIntegralTPointShowRequest = {
                            onManagingStateChanged(EcgMorphologyManagingState.INTEGRAL_T)
                        }
                    )
                }

                item {
                    // The divider sets the axis block apart from the parameter sections; unlike
                    // the other items it has no animateItem modifier.
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                }

                item {
                    // complexAxis is already non-null here, but the card takes a nullable type and
                    // guards every read with safe calls.
                    MeanElectricalAxisCard(
                        modifier = Modifier
                            .padding(8.dp)
                            .animateItem(),
                        complexAxis = complexAxis,
                        managingState = managingState,
                        onManagingStateChanged = onManagingStateChanged,
                        onCalculationMethodSettingsRequest = onCalculationMethodSettingsRequest
                    )
                }
            }

            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(alignment = Alignment.CenterEnd),
                isVertical = true
            )
        }
    }

    // The dialog sits outside the card and is composed only while the flag is true.
    if (parametersInfoHelpDialogIsVisible) {
        ParametersInfoHelpDialogView(
            onDismissRequest = { parametersInfoHelpDialogIsVisible = false }
        )
    }
}

/**
 * Lays out a header with the calculation method and a settings button, two heart views, and a row
 * of rounded degrees with QRS and P selectors. Each selector reports its own managing state, and
 * the settings button calls the caller directly.
 */
@Composable
private fun MeanElectricalAxisCard(
    modifier: Modifier = Modifier,
    complexAxis: EcgMorphologyComplexAxis?,
    managingState: EcgMorphologyManagingState?,
    onManagingStateChanged: (EcgMorphologyManagingState) -> Unit,
    onCalculationMethodSettingsRequest: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            val axisTitle = stringResource(Res.string.mean_electrical_axis)
            // Only the first character of the enum name is title-cased, so an all-caps name such
            // as SANTILLI is shown unchanged.
            val method = complexAxis
                ?.method
                ?.name
                ?.replaceFirstChar { it.titlecase() }
            Text(
                modifier = Modifier,
                text = "$axisTitle ($method)",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )

            // The settings click is not handled here; it goes straight to
            // onCalculationMethodSettingsRequest.
            InpTooltipView(
                contentDescription = stringResource(Res.string.sets_calculation_of_the_cardiac_axis)
            ) {
                IconButton(
                    onClick = onCalculationMethodSettingsRequest
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Settings,
                        contentDescription = null
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The QRS heart comes first and the P heart second, the same order as the numeric row
            // below.
            AxisHeartView(
                modifier = Modifier.size(80.dp),
                value = complexAxis?.qrsDegree
            )

            AxisHeartView(
                modifier = Modifier.size(80.dp),
                value = complexAxis?.pDegree
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // IntrinsicSize.Min sizes the row to its children's intrinsic height, so the label,
            // value card, degree sign and selector line up vertically.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "QRS",
                    style = MaterialTheme.typography.bodyMedium
                )

                // The degree is rounded to the nearest whole number, so 59.5 shows as 60 and -30.4
                // as -30; a null degree goes to formatAsStringOrDashIfNull; roundToInt throws on
                // NaN.
                ElevatedCardToShowResults(
                    text = complexAxis?.qrsDegree?.roundToInt().formatAsStringOrDashIfNull(),
                    width = 48.dp
                )

                Text(
                    text = "°",
                    style = MaterialTheme.typography.bodyMedium
                )

                // Highlighted only for COMPLEX_AXIS_QRS. Clicking again sends the same value
                // again; this view never clears the selection.
                SelectorParameterPointView(
                    icon = Icons.Filled.VerticalDistribute,
                    isSelected = managingState == EcgMorphologyManagingState.COMPLEX_AXIS_QRS,
                    onClick = {
                            onManagingStateChanged(EcgMorphologyManagingState.COMPLEX_AXIS_QRS)
                                  }
                )
            }

            // The fixed spacer keeps at least 16 dp between the QRS and P groups; SpaceEvenly
            // spreads out any extra width.
            Spacer(modifier = Modifier.width(16.dp))

            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "P",
                    style = MaterialTheme.typography.bodyMedium
                )

                ElevatedCardToShowResults(
                    text = complexAxis?.pDegree?.roundToInt().formatAsStringOrDashIfNull(),
                    width = 48.dp
                )

                Text(
                    text = "°",
                    style = MaterialTheme.typography.bodyMedium
                )

                // The P counterpart of the QRS selector: highlighted only for COMPLEX_AXIS_P, and
                // a click reports that value.
                SelectorParameterPointView(
                    icon = Icons.Filled.VerticalDistribute,
                    isSelected = managingState == EcgMorphologyManagingState.COMPLEX_AXIS_P,
                    onClick = {
                            onManagingStateChanged(EcgMorphologyManagingState.COMPLEX_AXIS_P)
                                 }
                )
            }
        }
    }
}

/**
 * Preview that renders the panel with the empty() parameter and axis values for lead D1, standing
 * in for the caller with local remembered state.
 */
@Preview
@Composable
fun MorphologyParametersViewPreview() {
    var calculationMethodSettingsDialogIsVisible by remember { mutableStateOf(false) }
    // The preview starts with SANTILLI as the selected method; saving in the dialog replaces it.
    var selectedCalculationMethod by remember { mutableStateOf(EcgComplexAxisMethod.SANTILLI) }

    var managingState by remember { mutableStateOf<EcgMorphologyManagingState?>(null) }
    var parametersInfoHelpDialogIsVisible by remember { mutableStateOf(false) }

    MaterialTheme {
        MorphologyParametersView(
            selectedEcgLead = EcgLead.D1,
            managingState = null,
            parameters = EcgMorphologyParameters.empty(),
            complexAxis = EcgMorphologyComplexAxis.empty(),
            onManagingStateChanged = { managingState = it },
            onCalculationMethodSettingsRequest = { calculationMethodSettingsDialogIsVisible = true }
        )

        // The settings request sets this flag. Saving stores the chosen method and closes the
        // dialog in the same callback, and dismissing only closes it.
        if (calculationMethodSettingsDialogIsVisible) {
            CalculationMethodSettingsDialogView(
                modifier = Modifier
                    .padding(16.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                onDismissRequest = {
                    calculationMethodSettingsDialogIsVisible = false
                },
                selectedMethodCalculationMethod = selectedCalculationMethod,
                onSaveSelectedCalculationMethodRequest = {
                    selectedCalculationMethod = it
                    calculationMethodSettingsDialogIsVisible = false
                }
            )
        }

        // The same help dialog the panel shows, here wrapped in a clipped surfaceVariant
        // background; only this flag controls it.
        if (parametersInfoHelpDialogIsVisible) {
            ParametersInfoHelpDialogView(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                onDismissRequest = { parametersInfoHelpDialogIsVisible = false }
            )
        }
    }
}
