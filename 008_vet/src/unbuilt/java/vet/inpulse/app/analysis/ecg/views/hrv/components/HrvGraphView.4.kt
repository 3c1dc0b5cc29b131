/*
 * Draws the compact summary bar for the HRV graph: one extended floating action button whose text
 * slot lines up three labelled heart-rate readouts, then two action icons that change with hover.
 * All state comes in through parameters, and the callers own the selection and both callbacks. A
 * single hover flag and a single interaction source are shared by both action icons, so the two
 * switch between their resting and active forms together. The one pair of enter and exit
 * transitions is reused for every animated swap, so all of them move in step.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_selected_region
import zalnenex.app.generated.resources.detect_r_peaks
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowResults
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.icons.InpIcons
import vet.inpulse.core.models.model.OtherEcgReportParameterType

// Extended floating action button that summarises the minimum, mean and maximum heart
// rate and offers the select-region clear and R-peak detection actions.
@Composable
private fun HrvExtendedFab(
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    hasSelection: Boolean,
    enter: EnterTransition,
    exit: ExitTransition,
    interactionSelectRegionIcon: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onClearSelectRegionRequest: () -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp
) {
    // The fixed 36 dp height keeps the bar compact. The surface's own click does nothing, so
    // actions come only from the inner icon buttons.
    ExtendedFloatingActionButton(
        modifier = Modifier.height(36.dp),
        text = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each readout pairs a title from the report parameter type with a value card.
                // They run in minimum, mean, maximum order, 8 dp apart in the row.
                Text(
                    text = OtherEcgReportParameterType.HR_MINIMUM.getTitle(),
                    style = MaterialTheme.typography.labelMedium
                )
                // The Int goes through the shared formatter before it reaches the card. All three
                // cards use the same primary container colours, so they read as one group.
                ElevatedCardToShowResults(
                    value = minHeartRate.formatAsStringOrDashIfNull(),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Text(
                    text = OtherEcgReportParameterType.HR_MEAN.getTitle(),
                    style = MaterialTheme.typography.labelMedium
                )
                ElevatedCardToShowResults(
                    value = meanHeartRate.formatAsStringOrDashIfNull(),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Text(
                    text = OtherEcgReportParameterType.HR_MAXIMUM.getTitle(),
                    style = MaterialTheme.typography.labelMedium
                )
                ElevatedCardToShowResults(
                    value = maxHeartRate.formatAsStringOrDashIfNull(),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // This is the detect-R-peaks control. Only the hovered branch is an IconButton, so
                // onDetectRPeaksRequest can fire only while isSelectRegionHovered is true. At
                // other times a plain icon stands in its place.
                InpTooltipView(
                    text = stringResource(Res.string.detect_r_peaks),
                    tooltip = {
                        AnimatedVisibility(
                            visible = isSelectRegionHovered,
                            enter = enter,
                            exit = exit
                        ) {
                            // When hovered, the icon grows from 16 dp to 18 dp inside a 24 dp
                            // button and takes the caller's hover tint. Its hoverable feeds the
                            // same interaction source as the delete button below, so both buttons
                            // report hover into one source.
                            IconButton(
                                onClick = onDetectRPeaksRequest,
                                modifier = Modifier.size(24.dp).hoverable(interactionSelectRegionIcon)
                            ) {
                                Icon(
                                    imageVector = InpIcons.Graphic,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = hoverSelectRegionIconColor
                                )
                            }
                        }
                        AnimatedVisibility(
                            visible = !isSelectRegionHovered,
                            enter = enter,
                            exit = exit
                        ) {
                            // This is the resting form, and it cannot be clicked. Both branches
                            // use the same transitions. During a swap, the outgoing icon stays
                            // composed until its exit animation ends, so both forms can appear
                            // briefly at once.
                            Icon(
                                imageVector = InpIcons.Graphic,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                )
                // The second control exists only while there is a selection. Once its exit
                // animation finishes, it takes no room and the button narrows. Its inner hover
                // swap follows the same flag as the R-peak control.
                AnimatedVisibility(visible = hasSelection, enter = enter, exit = exit) {
                    InpTooltipView(
                        text = stringResource(Res.string.delete_selected_region),
                        tooltip = {
                            AnimatedVisibility(
                                visible = isSelectRegionHovered,
                                enter = enter,
                                exit = exit
                            ) {
                                // A click calls onClearSelectRegionRequest. The icon shows Select
                                // at rest and switches to Delete on hover, which tells the user
                                // that clicking removes the current region.
                                IconButton(
                                    onClick = onClearSelectRegionRequest,
                                    modifier = Modifier.size(24.dp)
                                        .hoverable(interactionSelectRegionIcon)
                                ) {
                                    Icon(
                                        imageVector = InpIcons.Delete,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = hoverSelectRegionIconColor
                                    )
                                }
                            }
                            AnimatedVisibility(
                                visible = !isSelectRegionHovered,
                                enter = enter,
                                exit = exit
                            ) {
                                // At rest the icon is tinted onPrimary, the same as the bar's
                                // content colour, so it blends with the readout text until
                                // hovered.
                                Icon(
                                    imageVector = InpIcons.Select,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                    )
                }
            }
        },
        icon = {
            Icon(
                imageVector = InpIcons.Info,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        },
        onClick = {},
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    )
}
