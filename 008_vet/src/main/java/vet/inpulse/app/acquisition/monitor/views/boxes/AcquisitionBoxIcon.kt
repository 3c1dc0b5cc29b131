package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Round clickable icon used in the corners of the monitor boxes. The label is shown as the
 * tooltip and used as the accessibility click label; [icon] draws the glyph at [iconsSize].
 */
@Composable
fun AcquisitionBoxIcon(
    labelText: StringResource,
    iconsSize: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable (Dp) -> Unit,
) {
    // Resolved once and used for both the tooltip and the click label, so the two always read the
    // same.
    val label = stringResource(labelText)
    InpTooltipView(contentDescription = label) {
        // The clip comes before clickable, so the press ripple is drawn inside the circle.
        Box(
            modifier = modifier
                .clip(CircleShape)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The box has no size of its own, so unless the caller's modifier sets one, the icon's
            // drawn size decides the box's size.
            icon(iconsSize)
        }
    }
}
