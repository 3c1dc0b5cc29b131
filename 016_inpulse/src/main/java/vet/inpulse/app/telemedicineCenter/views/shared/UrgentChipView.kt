/*
 * Renders a clickable filter chip that flags a pet as urgent, using the theme's error colour for
 * the chip and an emergency icon after the label.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * The onClick default does nothing, and iconSize only sizes the trailing icon.
 */
@Composable
fun UrgentChipView(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit = {},
) {
    // The label sets onError itself to match contentColor; a null contentDescription leaves the
    // icon out of accessibility announcements.
    InpFilterChipView(
        modifier = modifier,
        label = { Text(text = "Pet URGÊNCIA", color = MaterialTheme.colorScheme.onError) },
        color = MaterialTheme.colorScheme.error,
        contentColor = MaterialTheme.colorScheme.onError,
        trailingIcon = {
            Icon(
                imageVector = Icons.Default.Emergency,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
            )
        },
        onClick = onClick,
    )
}
