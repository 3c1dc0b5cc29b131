/*
 * Builds the bottom menu card of the parallel ECG analysis view, as a class whose invoke draws
 * into a Column supplied by the caller. One full-width bar holds four tool buttons on the left.
 * The rest of the width holds the gain and speed selectors stacked in a column, followed by the
 * lead picker. The selected tool, gain, speed and leads all come in through the constructor, and
 * user choices are handed to the matching callbacks, so the card changes only when the caller
 * passes new values. The shared item modifier and the compact flag are read as State, so changes
 * to them recompose the buttons.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Segment
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_mode
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.morphology
import zalnenex.app.generated.resources.ruler
import zalnenex.app.generated.resources.ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// Card content of the parallel inferior menu: tool buttons on the left,
// gain/speed selectors and lead selection in the remaining space.
private class ParallelInferiorMenuCardContent(
    private val selectedTool: ParallelTool,
    private val onToolSelected: (ParallelTool) -> Unit,
    private val itemsModifier: State<Modifier>,
    private val compactMode: MutableState<Boolean>,
    private val ecgDataType: EcgDataType?,
    private val ecgGain: EcgGain,
    private val onEcgGainSelected: (EcgGain) -> Unit,
    private val ecgSpeed: EcgSpeed,
    private val onEcgSpeedSelected: (EcgSpeed) -> Unit,
    private val selectedLeads: Set<EcgLead>,
    private val onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
    /**
     * Must be called from inside a Column's content, because it takes that column's scope. Reading
     * itemsModifier.value and compactMode.value during this call makes the composition follow both
     * states.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        with(scope) {
            // The Box below takes all leftover width by weight, so SpaceBetween has no free space
            // to spread out. The tool group stays at the start and the selectors are centred in
            // the rest. heightIn keeps the bar at least 65 dp tall even when the buttons are
            // small.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 65.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // compact gets the inverse of compactMode, so compactMode true gives compact =
                    // false. remember(onToolSelected) keeps one click lambda across recompositions
                    // until the caller passes a different callback. isSelected is true only when
                    // selectedTool is MORPHOLOGY_SELECTION.
                    AnalysisBarButton(
                        modifier = itemsModifier.value,
                        title = stringResource(Res.string.morphology),
                        tooltip = stringResource(Res.string.analysis_mode),
                        isSelected = selectedTool == ParallelTool.MORPHOLOGY_SELECTION,
                        onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.MORPHOLOGY_SELECTION) } },
                        compact = !compactMode.value
                    ) {
                        // The icon has no content description of its own. The title and tooltip
                        // strings are passed to the button next to it.
                        Icon(
                            imageVector = Icons.Outlined.Timeline,
                            contentDescription = null
                        )
                    }
                    // Same pattern as the first button, but for RULER. The remembered lambda
                    // captures the tool value, so each button reports only its own tool.
                    AnalysisBarButton(
                        modifier = itemsModifier.value,
                        title = stringResource(Res.string.ruler),
                        tooltip = stringResource(Res.string.ruler_mode),
                        isSelected = selectedTool == ParallelTool.RULER,
                        onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.RULER) } },
                        compact = !compactMode.value
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Functions,
                            contentDescription = null
                        )
                    }
                    // Selects ARRHYTHMIA_RULER. Its tooltip uses the arrhythmia ruler string, not
                    // the plain ruler one.
                    AnalysisBarButton(
                        modifier = itemsModifier.value,
                        title = stringResource(Res.string.arrhythmia),
                        tooltip = stringResource(Res.string.arrhythmia_ruler_mode),
                        isSelected = selectedTool == ParallelTool.ARRHYTHMIA_RULER,
                        onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.ARRHYTHMIA_RULER) } },
                        compact = !compactMode.value
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.Segment,
                            contentDescription = null
                        )
                    }

                    // Selects SCREENSHOT_SELECTION. This is the one button whose icon comes from
                    // QuickActions rather than the Icons set.
                    AnalysisBarButton(
                        modifier = itemsModifier.value,
                        title = stringResource(Res.string.screenshot),
                        tooltip = stringResource(Res.string.screenshot_mode),
                        isSelected = selectedTool == ParallelTool.SCREENSHOT_SELECTION,
                        onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.SCREENSHOT_SELECTION) } },
                        compact = !compactMode.value
                    ) {
                        Icon(
                            imageVector = QuickActions.Screenshot,
                            contentDescription = null
                        )
                    }
                }
                // weight(1f) gives this Box all the width left after the tool group. Center
                // alignment places the selector row in the middle of that space.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // End alignment lines up the right edges of the gain and speed selectors
                        // when their widths differ. spacedBy puts 4 dp between them.
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // Shows the gain passed in by the caller. A new choice goes to
                            // onEcgGainSelected and appears here only after the caller passes the
                            // updated gain back.
                            EcgGainSelectorView(
                                selectedGain = ecgGain,
                                onGainSelected = onEcgGainSelected
                            )

                            // Follows the same flow as the gain selector, using ecgSpeed and
                            // onEcgSpeedSelected.
                            EcgSpeedSelectorView(
                                selectedSpeed = ecgSpeed,
                                onSpeedSelected = onEcgSpeedSelected
                            )
                        }

                        // Puts 8 dp between the selector column and the lead picker.
                        Spacer(modifier = Modifier.width(8.dp))

                        // The lead picker is shown only while ecgDataType is not null, and it
                        // animates in or out when that changes. Both spacers stay in place, so
                        // hiding the picker leaves 16 dp after the selectors.
                        AnimatedVisibility(
                            visible = ecgDataType != null,
                        ) {
                            // Gets the current data type and selected leads. Lead changes go to
                            // onSelectedLeadsChanged, not into state kept by this card.
                            ParallelInferiorMenuLeadsContent(
                                ecgDataType = ecgDataType,
                                selectedLeads = selectedLeads,
                                onSelectedLeadsChanged = onSelectedLeadsChanged
                            )
                        }

                        // Puts 8 dp of space after the lead picker at the end of the row.
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
            }
        }
    }
}
