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
import androidx.compose.material.icons.filled.Deselect
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.remove_selection
import zalnenex.app.generated.resources.reset_hr
import org.jetbrains.compose.resources.stringResource

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabResetHrText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.reset_hr),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabDetectRPeaksText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.detect_r_peaks),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

/**
 * The icon is always shown, and the label joins it only at 820dp or wider: a 700dp graph shows
 * just the icon. A click anywhere in the row calls onClearSelectRegionRequest.
 */
@Composable
private fun hrvExtendedFabClearSelectRegion(
    interactionSelectRegionIcon: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onClearSelectRegionRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Hover and click share one interaction source, so the caller sees both through it. Hover
    // events are only emitted while isSelectRegionHovered is true, and indication = null means
    // clicks show no ripple.
    Row(
        modifier = Modifier.hoverable(interactionSelectRegionIcon, enabled = isSelectRegionHovered)
            .clickable(interactionSelectRegionIcon, indication = null, onClick = onClearSelectRegionRequest),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Deselect,
            contentDescription = null,
            tint = hoverSelectRegionIconColor,
        )
        // The label is only shown when the graph is wide enough to fit it
        AnimatedVisibility(
            visible = hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit,
        ) {
            // This uses the icon's colour, so the two always change together.
            Text(
                text = stringResource(Res.string.remove_selection),
                color = hoverSelectRegionIconColor,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
