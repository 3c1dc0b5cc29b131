/*
 * Draws an urgent chip with an error-coloured indicator framed in onError, an empty label, and the
 * Emergency icon sized by iconSize (18 dp by default).
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * The default onClick is a remembered empty lambda, so the same instance is kept across
 * recompositions.
 */
@Composable
fun UrgentChipView(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit = remember { {} },
) {
    // The icon's null content description marks it as decorative for accessibility services.
    InpFilterChipView(
        modifier = modifier,
        onClick = onClick,
        indicatorColor = MaterialTheme.colorScheme.error,
        indicatorFrameColor = MaterialTheme.colorScheme.onError,
        label = { },
        trailingIcon = {
            Icon(
                Icons.Default.Emergency,
                null,
                modifier = Modifier.size(iconSize)
            )
        }
    )
}
