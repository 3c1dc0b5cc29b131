/*
 * Provides the outlined edit icon for the dropdown menu box.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Decorative, so it has no content description; tinted with the theme's onSurfaceVariant colour.
 */
val dropDownEditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
