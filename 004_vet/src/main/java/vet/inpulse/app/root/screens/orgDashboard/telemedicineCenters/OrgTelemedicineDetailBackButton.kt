/*
 * Shows a rounded back-arrow icon button; tapping it pops the passed navigator back to the
 * previous screen.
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
private fun OrgTelemedicineDetailBackButton(
    navigator: Navigator
) {
    IconButton(
        onClick = { navigator.pop() }
    ) {
        // No content description is set; the tint is read from the current MaterialTheme color
        // scheme.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
