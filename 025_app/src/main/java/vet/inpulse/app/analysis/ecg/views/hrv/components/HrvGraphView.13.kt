package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Troubleshoot
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove_selection
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

// Extended FAB item for the reset action.
@Composable
private fun HrvExtendedFabResetItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onResetHeartRatesRequested: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Hover and click share the caller's interaction source, so the caller sees this row's hover
    // and press events together. Hover tracking is only enabled while isSelectRegionHovered is
    // true. indication = null draws no ripple on click.
    Row(
        modifier = Modifier
            .hoverable(interactionSource, isSelectRegionHovered)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onResetHeartRatesRequested),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The null contentDescription gives screen readers no label for this icon.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = hoverSelectRegionIconColor
        )
        // Shown only when the graph is wide enough
        AnimatedVisibility(
            hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit
        ) {
            // Passing this AnimatedVisibility scope lets the child animate with the same enter and
            // exit state. Below 820dp only the Refresh icon remains.
            HrvExtendedFabResetIcon(hoverSelectRegionIconColor = hoverSelectRegionIconColor, this)
        }
    }
}

// Extended FAB item for running R-Peak detection.
@Composable
private fun HrvExtendedFabDetectItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onDetectRPeaksRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // This uses the same hover, click and ripple setup as the reset item, but the click runs
    // R-peak detection instead.
    Row(
        modifier = Modifier
            .hoverable(interactionSource, isSelectRegionHovered)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onDetectRPeaksRequest),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Troubleshoot,
            contentDescription = null,
            tint = hoverSelectRegionIconColor
        )
        // Extended FAB Icon
        AnimatedVisibility(
            hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit
        ) {
            // Below 820dp only the Troubleshoot icon shows. The child receives this scope so it
            // animates with the row's visibility.
            HrvExtendedFabDetectIcon(hoverSelectRegionIconColor = hoverSelectRegionIconColor, this)
        }
    }
}

// Extended FAB item for clearing the selected region, shown with a tooltip.
@Composable
private fun AnimatedVisibilityScope.HrvExtendedFabClearItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onClearSelectRegionRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Extended FAB ToolTip
    InpTooltipView(
        tooltip = stringResource(Res.string.remove_selection),
    ) {
        // The tooltip wraps the whole clear control, so hovering anywhere on it shows the
        // remove_selection text.
        HrvExtendedFabClearTooltip(
            interactionSource = interactionSource,
            isSelectRegionHovered = isSelectRegionHovered,
            onClearSelectRegionRequest = onClearSelectRegionRequest,
            hoverSelectRegionIconColor = hoverSelectRegionIconColor,
            hrvGraphWidth = hrvGraphWidth,
            enter = enter,
            exit = exit
        )
    }
}
