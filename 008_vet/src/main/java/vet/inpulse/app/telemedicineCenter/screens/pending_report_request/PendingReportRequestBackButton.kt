/*
 * Shows an icon button with a back arrow that pops the current screen off the Voyager navigator
 * when tapped.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * The click lambda is remembered per navigator instance, so recompositions reuse it until a
 * different navigator is passed.
 */
@Composable
internal fun PendingReportRequestBackButton(
    navigator: Navigator
) = IconButton(
    onClick = remember(navigator) {
        { navigator.pop() }
    }
) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}
