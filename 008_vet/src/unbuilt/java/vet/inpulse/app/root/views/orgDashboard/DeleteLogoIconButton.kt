/*
 * Shows an icon button inside an animated-visibility scope that forwards each click to the
 * delete-logo callback.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Unit

private class DeleteLogoIconButton(
    private val onDeleteLogoRequest: () -> Unit
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Remembered with the callback as key, the click lambda is rebuilt only when a different
        // callback arrives.
        IconButton(
            onClick = remember(onDeleteLogoRequest) { { onDeleteLogoRequest() } },
            content = { OrgDashboardControlView.LocalIcon() }

        )
    }

}
