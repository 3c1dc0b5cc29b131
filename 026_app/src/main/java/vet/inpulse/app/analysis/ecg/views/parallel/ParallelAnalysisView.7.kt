package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LinearScale
import androidx.compose.material.icons.outlined.PhotoSizeSelectSmall
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_mode
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.morphology
import zalnenex.app.generated.resources.parallel_hide_r_peaks
import zalnenex.app.generated.resources.parallel_show_r_peaks
import zalnenex.app.generated.resources.ruler
import zalnenex.app.generated.resources.ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Bottom menu bar of the parallel analysis screen: tool buttons on the left, and ECG gain, speed,
 * lead selection and the R-peak toggle centred in the remaining width. The caller owns all state;
 * this composable only reads it and reports changes through the callbacks.
 */
@Composable
private fun ColumnScope.ParallelInferiorMenuCardContent(
    selectedTool: ParallelTool,
    onToolSelected: (ParallelTool) -> Unit,
    itemsModifier: State<Modifier>,
    compactMode: MutableState<Boolean>,
    ecgDataType: EcgDataType?,
    showRPeaks: Boolean,
    ecgGain: vet.inpulse.shared.models.EcgGain,
    onEcgGainSelected: (vet.inpulse.shared.models.EcgGain) -> Unit,
    ecgSpeed: vet.inpulse.shared.models.EcgSpeed,
    onEcgSpeedSelected: (vet.inpulse.shared.models.EcgSpeed) -> Unit,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Float>,
    density: Density,
    onShowRPeaksToggle: () -> Unit
) {
    // The minimum height of 65 dp keeps the bar from shrinking below the tool buttons when the
    // centre group is smaller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .heightIn(65.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keying the click lambda on onToolSelected keeps the same lambda instance across
            // recompositions. The button therefore does not recompose just because a new lambda
            // was created. The other tool buttons follow the same pattern.
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.morphology),
                desc = stringResource(Res.string.analysis_mode),
                selected = selectedTool == ParallelTool.MORPHOLOGY_SELECTION,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Default.BubbleChart,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.MORPHOLOGY_SELECTION) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.ruler),
                desc = stringResource(Res.string.ruler_mode),
                selected = selectedTool == ParallelTool.RULER,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Outlined.PhotoSizeSelectSmall,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.RULER) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.arrhythmia),
                desc = stringResource(Res.string.arrhythmia_ruler_mode),
                selected = selectedTool == ParallelTool.ARRHYTHMIA_RULER,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Outlined.LinearScale,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.ARRHYTHMIA_RULER) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.screenshot),
                desc = stringResource(Res.string.screenshot_mode),
                selected = selectedTool == ParallelTool.SCREENSHOT_SELECTION,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Default.CropFree,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.SCREENSHOT_SELECTION) } }
            )
        }


        // The weight gives this box all the width left over after the tool buttons, so the gain,
        // speed, leads and R-peak controls are centred in the free space rather than across the
        // whole bar.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Gain and speed are stacked and right-aligned, so they sit next to the leads
                // selector.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    EcgGainSelectorView(
                        ecgGain,
                        onEcgGainSelected = onEcgGainSelected,
                    )
                    EcgSpeedSelectorView(
                        ecgSpeed,
                        onEcgSpeedSelected = onEcgSpeedSelected,
                    )
                }
                // Shown only when a data type is known. During the exit animation the content
                // stays composed while ecgDataType is already null, so the selector still receives
                // null here and must cope with it.
                AnimatedVisibility(
                    visible = ecgDataType != null
                ) {
                    // The enter and exit transitions come from this menu's own transition helpers,
                    // so the selector animates in the same way as the rest of the menu content.
                    AnalysisLeadsSelectorView(
                        ecgDataType = ecgDataType,
                        selectedLeads = selectedLeads,
                        onSelectedLeadsChanged = onSelectedLeadsChanged,
                        heightPx = leadsSelectorHeightPx.value,
                        modifier = Modifier
                            .animateEnterExit(
                                enter = parallelInferiorMenuContentEnterTransition(),
                                exit = parallelInferiorMenuContentExitTransition(),
                            ),
                    )
                }
                // The tooltip describes the action a click would take: "hide" while peaks are
                // shown, "show" while they are hidden.
                InpTooltipView(
                    tooltip = if (showRPeaks) stringResource(Res.string.parallel_hide_r_peaks)
                    else stringResource(Res.string.parallel_show_r_peaks),
                ) {
                    // The measured height of the R-peak toggle is written into
                    // leadsSelectorHeightPx, which the leads selector below reads. This makes the
                    // selector match the toggle's height. Each new measurement changes the state
                    // and recomposes the selector, so the selector's height follows the toggle
                    // only after the toggle has been laid out at least once.
                    MeasureHeightView(
                        density = density,
                        onHeightChanged = { heightPx ->
                            leadsSelectorHeightPx.value = heightPx
                        },
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The fill uses the primary colour while R peaks are shown and is
                            // transparent otherwise, so the toggle's state can be seen without
                            // opening the tooltip. The zIndex draws it above its siblings in the
                            // same parent.
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = if (showRPeaks) primary else Color.Transparent,
                                modifier = Modifier
                                    .height(AnalyisViewMaxElementHeight)
                                    .zIndex(100f),
                                onClick = onShowRPeaksToggle
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.Absolute.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "R",
                                        color = White,
                                        style = inpTypography.body1.copy(
                                            fontSize = 30.sp,
                                            color = if (showRPeaks) White else onSurface
                                        )
                                    )


                                    // The tint switches with showRPeaks so the icon stays readable
                                    // against both the primary and the transparent background.
                                    Icon(
                                        imageVector = Icons.Outlined.FavoriteBorder,
                                        tint = if (showRPeaks) White else onSurface,
                                        contentDescription = null,
                                        modifier = Modifier.size(30.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
