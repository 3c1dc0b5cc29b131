/*
 * Renders a chip labelled "Blocked" with a trailing lock icon by delegating to InpFilterChipView,
 * forwarding the caller's modifier and click handler.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * The default onClick does nothing, so tapping has no effect unless a caller supplies a handler;
 * iconSize sizes only the lock icon, not the text.
 */
@Composable
fun BlockedChipView(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit = {}
) {
    // The label and modifier are passed by position, so they rely on InpFilterChipView's parameter
    // order; the lock's null content description marks it as decorative for accessibility.
    InpFilterChipView(
        { Text("Blocked") },
        modifier,
        selectedBackground = MaterialTheme.colorScheme.primary,
        selectedContent = MaterialTheme.colorScheme.onPrimary,
        trailingIconContent = {
            Icon(
                Icons.Default.Lock, contentDescription = null,
                modifier = Modifier.size(iconSize)
            )
        },
        onClick = onClick
    )
}
