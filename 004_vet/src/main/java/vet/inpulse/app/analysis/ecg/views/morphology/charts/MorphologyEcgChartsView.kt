/*
 * Lays out the ECG morphology chart screen: a vertically scrolling chart column, selector controls
 * floating over its top-left corner, and a scrollbar on the right edge. The managing state picks
 * the content: either the complex-axis charts, or a single-lead chart whose marker and parameter
 * callbacks get the current lead added. One scroll state is shared by the chart column and the
 * scrollbar adapter, so dragging either one moves both. Nothing is drawn until both the complex
 * axis and the sampling frequency are known.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.delete_selected_analysis_chart

/**
 * Draws the morphology charts and their gain, speed, lead and analysis selectors, passing every
 * user action up through the given callbacks. It keeps no data of its own; its only local state is
 * the computed chart height.
 */
@Composable
fun MorphologyEcgChartsView(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    ecgLead: EcgLead,
    samplingFrequency: Float?,
    leadItems: Set<EcgLead>,
    chartData: List<Float>?,
    selectedAnalysisNumber: Int?,
    analysisNumbers: List<Int>,
    markersIndexes: EcgMorphologyMarkersIndexes?,
    parameters: EcgMorphologyParameters?,
    complexAxis: EcgMorphologyComplexAxis?,
    managingState: EcgMorphologyManagingState?,

    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onSelectedAnalysisChanged: (Int) -> Unit,
    onDeleteAnalysisRequest: (Int) -> Unit,

    onUpdateMorphologyMarker: (EcgMorphologyComplexMarkerType, Int, EcgLead) -> Unit,
    onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float, EcgLead) -> Unit
) {
    // region - references -
    if (complexAxis == null) return
    // With the check above, this returns before anything is drawn while either value is null. Past
    // this point both are smart-cast to non-null and handed straight to the chart views.
    if (samplingFrequency == null) return
    // endregion

    // region - local state -
    val showComplexAxisCharts by remember(managingState) {
        // Re-created only when managingState changes. It is true just for COMPLEX_AXIS_QRS and
        // COMPLEX_AXIS_P, so a null or any other state falls through to the single-lead chart.
        derivedStateOf {
            managingState == EcgMorphologyManagingState.COMPLEX_AXIS_QRS
                    || managingState == EcgMorphologyManagingState.COMPLEX_AXIS_P
        }
    }
    // endregion

    // region - initializers -
    val selectorsColor = MaterialTheme.colorScheme.primary
    // The selectors share this foreground/background pair, and the analysis dropdown's border and
    // fill use it too.
    val selectorsBackgroundColor = MaterialTheme.colorScheme.surface

    // Read from a composition local, so the wave colors below follow whatever acquisition palette
    // is provided higher in the tree.
    val acquisitionColors = acquisitionColorsStyle.current

    val verticalScroll = rememberScrollState()
    // The adapter is built from the same scroll state that the chart column uses, so the scrollbar
    // drawn at the end tracks and drives that column.
    val rememberAdapterScroll = inpRememberScrollbarAdapter(verticalScroll)
    // Maps each wave to an acquisition color: P uses the ppg color, QRS the ecg color, T the nibp
    // color, and the gaps between waves use the theme's secondary color.
    val colors = MorphologyChartsColors(
        pColor = acquisitionColors.ppg,
        qrsColor = acquisitionColors.ecg,
        tColor = acquisitionColors.nibp,
        gapColor = MaterialTheme.colorScheme.secondary,
    )
    // Written during composition from the box constraints below and read as the fixed height of
    // whichever chart is shown.
    var chartHeight: Dp by remember { mutableStateOf(0.dp) }
    val minMorphologyChartHeight = 340.dp
    // endregion

    BoxWithConstraints(modifier) {
        // The height is the available height, but never less than the minimum. With maxHeight
        // 280.dp the chart gets 340.dp and is taller than the box, so the column scrolls. With
        // 500.dp the chart fills the box exactly and there is nothing to scroll.
        chartHeight = if (maxHeight < minMorphologyChartHeight) minMorphologyChartHeight else maxHeight

        // region - charts -

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(verticalScroll)
        ) {
            // Only one chart view is composed at a time. Switching managing state swaps the whole
            // view, not just its contents.
            if (showComplexAxisCharts) {
                MorphologyEcgComplexAxisChartsView(
                    Modifier.height(chartHeight),
                    complexAxis = complexAxis,
                    managingState = managingState,
                    ecgSpeed = ecgSpeed,
                    ecgGain = ecgGain,
                    samplingFrequency = samplingFrequency,
                    colors = colors,
                    onUpdateMorphologyMarker = onUpdateMorphologyMarker,
                    onUpdateMorphologyParameter = onUpdateMorphologyParameter
                )
            } else {
                // The single-lead chart reports markers and parameters without a lead. The
                // wrappers add the current ecgLead. Each wrapper is remembered against its
                // callback and the lead, so the lambda instance stays the same until either
                // changes, and a new lead yields a wrapper that captures it.
                MorphologyEcgSingleLeadChartView(
                    Modifier.height(chartHeight),
                    ecgSpeed = ecgSpeed,
                    ecgGain = ecgGain,
                    samplingFrequency = samplingFrequency,
                    colors = colors,
                    chartData = chartData,
                    managingState = managingState,
                    markersIndexes = markersIndexes,
                    parameters = parameters,
                    onUpdateMorphologyMarker = remember(onUpdateMorphologyMarker, ecgLead) {
                        { markerToUpdate: EcgMorphologyComplexMarkerType, markerIndex: Int ->
                            onUpdateMorphologyMarker(markerToUpdate, markerIndex, ecgLead)
                        }
                    },
                    onUpdateMorphologyParameter = remember(onUpdateMorphologyParameter, ecgLead) {
                        { parameterToUpdate: EcgMorphologyComplexParameterType, parameterValue: Float ->
                            onUpdateMorphologyParameter(parameterToUpdate, parameterValue, ecgLead)
                        }
                    },
                )
            }
        }
        // endregion

        // region - selectors -
        Column(
            Modifier
                .padding(16.dp)
                .align(Alignment.TopStart),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Selectors
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // This row is drawn after the chart column inside the same box, so it overlaps the
                // top of the charts. SpaceBetween pushes the analysis selector to the far end of
                // the row.
                EcgGainSelectorView(
                    selectedGain = ecgGain,
                    color = selectorsColor,
                    backgroundColor = selectorsBackgroundColor,
                    onGainSelected = onEcgGainSelected
                )

                // An empty analysis list animates the selector out, so the gain selector stands
                // alone.
                AnimatedVisibility(analysisNumbers.isNotEmpty()) {
                    AnalysisNumbersSelector(
                        primary = selectorsColor,
                        secondary = selectorsBackgroundColor,
                        selectedAnalysisNumber = selectedAnalysisNumber,
                        analysisNumbers = analysisNumbers,
                        onSelectedAnalysisChanged = onSelectedAnalysisChanged,
                        onDeleteAnalysisRequest = onDeleteAnalysisRequest
                    )
                }
            }

            // This sits below the gain/analysis row, spaced 8.dp by the column arrangement.
            EcgSpeedSelectorView(
                selectedSpeed = ecgSpeed,
                color = selectorsColor,
                backgroundColor = selectorsBackgroundColor,
                onSpeedSelected = onEcgSpeedSelected
            )
            // In complex-axis mode the lead selector is hidden; the complex-axis charts are not
            // handed ecgLead at all.
            if (!showComplexAxisCharts) {
                EcgLeadSelectorView(
                    onLeadSelected = onEcgSelectedLeadChanged,
                    selectedLead = ecgLead,
                    leadItems = leadItems,
                    color = selectorsColor,
                    backgroundColor = selectorsBackgroundColor
                )
            }
        }
        // endregion

        // region - scrollbar -
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
        // endregion
    }
}

/**
 * Picks the morphology analysis shown in the charts among [analysisNumbers], with an icon that
 * asks to delete the selected one.
 */
@Composable
private fun AnalysisNumbersSelector(
    primary: Color,
    secondary: Color,
    selectedAnalysisNumber: Int?,
    analysisNumbers: List<Int>,
    onSelectedAnalysisChanged: (Int) -> Unit,
    onDeleteAnalysisRequest: (Int) -> Unit,
) {
    // Holds the dropdown and the delete icon side by side, centred on one line.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each item is labelled with the localized analysis text followed by its number, for
        // example 3 shows as that text plus " 3". A null selection from the menu is ignored, so
        // the callback only ever gets a real number.
        GenericListDropdownMenu(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .border(1.dp, primary, MaterialTheme.shapes.medium)
                .background(secondary),
            contentColor = primary,
            value = selectedAnalysisNumber,
            items = analysisNumbers,
            getItemText = { "${stringResource(Res.string.analysis_text)} $it" },
            onItemSelected = { if (it != null) onSelectedAnalysisChanged(it) },
        )

        // The tooltip carries the delete description, which is why the icon itself gets a null
        // contentDescription.
        InpTooltipView(
            contentDescription = stringResource(Res.string.delete_selected_analysis_chart)
        ) {
            // Remembered so that clicks keep one interaction source across recompositions. With
            // indication set to null, the icon shows no press effect.
            val interactionSource = remember { MutableInteractionSource() }
            Icon(
                modifier = Modifier
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {
                            if (selectedAnalysisNumber != null) {
                                // The request carries the number currently selected. While nothing
                                // is selected, the click does nothing.
                                onDeleteAnalysisRequest(selectedAnalysisNumber)
                            }
                        },
                    ),
                imageVector = Icons.Default.Delete,
                contentDescription = null,
            )
        }
    }
}
