/*
 * Draws a left-chevron icon button that pops the given Voyager navigator's current screen when
 * tapped.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

@Composable
private fun OrgEditUserInfoBackButton(
    navigator: Navigator,
) {
    // Keyed on navigator so the click lambda is rebuilt only when a different navigator is passed,
    // which keeps the IconButton's parameters stable across recompositions.
    val onBackClick: () -> Unit = remember(navigator) {
        {
            navigator.pop()
        }
    }

    IconButton(
        onClick = onBackClick
    ) {
        Icon(
            imageVector = Icons.Filled.ChevronLeft,
            contentDescription = "Back"
        )
    }
}
