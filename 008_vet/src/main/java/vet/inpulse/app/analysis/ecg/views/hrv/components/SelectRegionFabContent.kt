/*
 * Builds a row with an icon and an optional caption that requests R-peak detection when clicked.
 * The caller passes in the interaction source, the tint, the graph width and the enter and exit
 * transitions. The graph width alone decides whether the caption is shown.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Troubleshoot
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SelectRegionFabContent(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onDetectRPeaksRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Hover and click both report to the caller's interactionSource. Hover is tracked only while
    // isSelectRegionHovered is true, and indication = null turns off the default click ripple.
    Row(
        modifier = Modifier
            .hoverable(
                interactionSource = interactionSource,
                enabled = isSelectRegionHovered
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onDetectRPeaksRequest
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no contentDescription. It uses the same tint as the caption, so both change
        // color together.
        Icon(
            imageVector = Icons.Default.Troubleshoot,
            contentDescription = null,
            tint = hoverSelectRegionIconColor
        )
        // The text label is only shown when the graph is wide enough
        AnimatedVisibility(
            visible = hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit
        ) {
            // The threshold is inclusive: at 820.dp the caption shows, and at 819.dp only the icon
            // remains.
            DetectRPeaksLabel(hoverSelectRegionIconColor = hoverSelectRegionIconColor)
        }
    }
}
