/*
 * Defines a reusable composable slot that draws the Material sync-problem icon tinted with the
 * theme's error color.
 */
package vet.inpulse.app.registration.views.records.nbip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val syncProblemIcon: @Composable () -> Unit = @Composable {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(
        imageVector = Icons.Default.SyncProblem,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
