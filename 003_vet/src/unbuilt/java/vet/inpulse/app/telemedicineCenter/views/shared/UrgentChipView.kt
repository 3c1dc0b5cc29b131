/*
 * Renders a filter chip labeled with the urgent string resource and an emergency icon, giving its
 * selected state the theme's error container and content colors; callers set the modifier, icon
 * size and click handler.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.InpText

/**
 * The "urgent" filter chip, colored with the theme's `error` / `onError` roles.
 */
@Composable
fun UrgentChipView(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    onClick: () -> Unit = {},
) {
    // Holds the whole color scheme; only its error and onError roles are read, for the selected
    // colors.
    val errorColors = MaterialTheme.colorScheme
    // The first argument is the label slot; no selection state is passed here.
    InpFilterChipView(
        {
            // Label text comes from string resources, so it follows the active locale.
            InpText(R.string.appointments_urgent)
        },
        selectedContainerColor = errorColors.error,
        selectedContentColor = errorColors.onError,
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Emergency,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
            )
        },
        onClick = onClick,
        modifier = modifier,
    )
}
