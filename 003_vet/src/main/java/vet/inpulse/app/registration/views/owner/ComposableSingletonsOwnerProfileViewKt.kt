/*
 * Holds one shared composable lambda that draws the sync-problem icon in the theme's error color.
 */
package vet.inpulse.app.registration.views.owner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsOwnerProfileViewKt {
    @JvmField
    val `lambda-1395252933-app`: @Composable () -> Unit =
        @Composable {
            // The tint is read from MaterialTheme during composition, so it follows whichever
            // color scheme is current.
            Icon(
                imageVector = Icons.Default.SyncProblem,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        }
}
