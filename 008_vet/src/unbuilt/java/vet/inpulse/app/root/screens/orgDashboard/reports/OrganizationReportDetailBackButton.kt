/*
 * Renders a back icon button that pops the current screen off the given Voyager navigator when
 * clicked.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

@Composable
fun OrganizationReportDetailBackButton(navigator: Navigator) {
    // Keyed on navigator so recompositions reuse the same click lambda.
    val onBackClick: () -> Unit = remember(navigator) {
        {
            navigator.pop()
        }
    }

    IconButton(onClick = onBackClick) {
        BackIcon()
    }
}
