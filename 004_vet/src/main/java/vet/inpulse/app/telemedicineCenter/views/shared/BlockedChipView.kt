/*
 * Shows a chip in the theme's primary colour with a lock icon and the waiting-for-subscription
 * text, passing layout and clicks to the shared InpFilterChipView.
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
import org.jetbrains.compose.resources.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.waiting_for_subscription
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * The caller's modifier goes to the chip as a whole, while iconSize sizes only the lock icon;
 * onClick defaults to a no-op, so a tap does nothing unless a handler is given.
 */
@Composable
fun BlockedChipView(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit = {},
) {
    // The lock icon has a null content description, so only the label text describes the chip to
    // accessibility services.
    InpFilterChipView(
        label = { Text(stringResource(Res.string.waiting_for_subscription)) },
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        leadingIcon = {
            Icon(
                modifier = Modifier.size(iconSize),
                imageVector = Icons.Default.Lock,
                contentDescription = null
            )
        },
        onClick = onClick
    )
}
