/*
 * Draws a scrollable ECG morphology chart area with a fixed overlay of selector controls and a
 * scrollbar on top of it. The composable picks either the complex-axis charts or a single-lead
 * chart from managingState. It sends marker and parameter edits back through the callbacks, and
 * for the single-lead chart it adds the current lead to each edit. The chart is as tall as the
 * space available but never shorter than 340 dp, so the content scrolls when the window is
 * shorter. The gain, speed, lead and analysis selectors sit over the top-left of the chart and do
 * not scroll with it.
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
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.delete_selected_analysis_chart
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Holds no data of its own: every value comes in as a parameter and every user action goes out
 * through a callback, so the caller must recompose it with new values for any change to show.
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
    onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float, EcgLead) -> Unit,
) {
    // Nothing is drawn while either value is null, even if chartData is present. Past this line
    // both are smart-cast to non-null, which lets samplingFrequency be passed as a plain Float
    // below.
    if (complexAxis == null || samplingFrequency == null) return
    // Keyed on managingState so the derived value is rebuilt whenever the state changes. It is
    // true only for COMPLEX_AXIS_QRS and COMPLEX_AXIS_P, so any other state, including null,
    // selects the single-lead chart.
    val showComplexAxisCharts by remember(managingState) {
        derivedStateOf {
            managingState == EcgMorphologyManagingState.COMPLEX_AXIS_QRS ||
                managingState == EcgMorphologyManagingState.COMPLEX_AXIS_P
        }
    }

    val selectorsColor = MaterialTheme.colorScheme.primary
    val selectorsBackgroundColor = MaterialTheme.colorScheme.surface
    val acquisitionStyle = acquisitionColorsStyle.current
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    // Both chart variants get the same palette: signal colours from the acquisition style and the
    // grid from the theme's secondary colour.
    val colors = MorphologyChartsColors(
        ppg = acquisitionStyle.ppg,
        ecg = acquisitionStyle.ecg,
        nibp = acquisitionStyle.nibp,
        grid = MaterialTheme.colorScheme.secondary,
    )
    
    // Starts at 0.dp and is set again during every layout pass of the BoxWithConstraints below, so
    // its initial value is never used for drawing.
    var morphologyChartHeight by remember { mutableStateOf(0.dp) }
    val minMorphologyChartHeight = 340.dp
    
    BoxWithConstraints(modifier = modifier) {
        // Clamps the height to at least the minimum. For example, a maxHeight of 600 dp gives 600
        // dp and the chart fills the box. A maxHeight of 300 dp gives 340 dp, so the chart
        // overflows the viewport by 40 dp and the column scrolls.
        morphologyChartHeight = if (maxHeight < minMorphologyChartHeight) minMorphologyChartHeight else maxHeight
        
        // Placed first inside the box so the control column and scrollbar declared after it draw
        // on top of the chart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
        ) {
            if (showComplexAxisCharts) {
                // The complex-axis charts take the three-argument callbacks as they are, so the
                // lead in each edit comes from the chart itself and not from ecgLead.
                MorphologyEcgComplexAxisChartsView(
                    modifier = Modifier.height(morphologyChartHeight),
                    complexAxis = complexAxis,
                    managingState = managingState,
                    ecgSpeed = ecgSpeed,
                    ecgGain = ecgGain,
                    samplingFrequency = samplingFrequency,
                    colors = colors,
                    onUpdateMarker = onUpdateMorphologyMarker,
                    onUpdateParameter = onUpdateMorphologyParameter,
                )
            } else {
                // The single-lead chart reports only a type and a value. The wrappers add the
                // ecgLead captured at this composition, so edits are tagged with the lead
                // currently selected.
                MorphologyEcgSingleLeadChartView(
                    modifier = Modifier.height(morphologyChartHeight),
                    ecgSpeed = ecgSpeed,
                    ecgGain = ecgGain,
                    samplingFrequency = samplingFrequency,
                    colors = colors,
                    chartData = chartData,
                    managingState = managingState,
                    markersIndexes = markersIndexes,
                    parameters = parameters,
                    onUpdateMarker = { type, idx -> onUpdateMorphologyMarker(type, idx, ecgLead) },
                    onUpdateParameter = { type, value -> onUpdateMorphologyParameter(type, value, ecgLead) },
                )
            }
        }

        // A sibling of the scrolling column rather than a child, so the selectors stay pinned at
        // the top-left while the chart beneath them scrolls.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .align(Alignment.TopStart),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // SpaceBetween keeps the gain selector at the left edge and pushes the analysis
            // controls to the right end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                EcgGainSelectorView(
                    ecgGain = ecgGain,
                    textColor = selectorsColor,
                    backgroundColor = selectorsBackgroundColor,
                    onEcgGainSelected = onEcgGainSelected
                )

                // The analysis picker and delete icon appear only while at least one analysis
                // number exists, and they animate in and out as the list fills or empties.
                AnimatedVisibility(analysisNumbers.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each entry shows the localized analysis label followed by its number. A
                        // null selection coming back from the menu is dropped rather than
                        // forwarded.
                        GenericListDropdownMenu(
                            modifier = Modifier
                                .clip(MaterialTheme.shapes.medium)
                                .border(1.dp, selectorsColor, MaterialTheme.shapes.medium)
                                .background(selectorsBackgroundColor),
                            textColor = selectorsColor,
                            selectedItem = selectedAnalysisNumber,
                            items = analysisNumbers,
                            selectedItemDisplayValue = { "${stringResource(Res.string.analysis_text)} $it" },
                            onSelectedItemChanged = { if (it != null) onSelectedAnalysisChanged(it) },
                        )

                        InpTooltipView(
                            tip = stringResource(Res.string.delete_selected_analysis_chart)
                        ) {
                            // Remembered so the interaction source survives recomposition. Passing
                            // indication = null means the icon shows no press feedback.
                            val interactionSource = remember { MutableInteractionSource() }
                            Icon(
                                modifier = Modifier
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = {
                                            if (selectedAnalysisNumber != null) {
                                                // Deletes the analysis captured as selected at this
                                                // composition. When none is selected, the click does
                                                // nothing.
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
            }

            EcgSpeedSelectorView(
                ecgSpeed = ecgSpeed,
                textColor = selectorsColor,
                backgroundColor = selectorsBackgroundColor,
                onEcgSpeedSelected = onEcgSpeedSelected
            )

            // Hidden while the complex-axis charts are shown, because that branch never receives
            // ecgLead.
            if (!showComplexAxisCharts) {
                EcgLeadSelectorView(
                    ecgLead = ecgLead,
                    leadItems = leadItems,
                    textColor = selectorsColor,
                    backgroundColor = selectorsBackgroundColor,
                    onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
                )
            }
        }

        // Shares scrollState with the chart column, so it tracks the 340 dp overflow described
        // above. It is aligned to the right edge of the box and stays visible even when there is
        // nothing to scroll.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )
    }
}
