/*
 * Renders a back-arrow icon button that pops the top screen off the given Voyager navigator when
 * tapped.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator

@Composable
private fun OrgNotificationBackButton(
    navigator: Navigator
) {
    IconButton(
        onClick = {
            navigator.pop()
        }
    ) {
        // Auto-mirrored, so the arrow flips in right-to-left layouts; tinted with the theme's
        // onSurface color.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
