package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.registration.views.establishment.UploadingLogoContent

/**
 * The organization's logo in a 150 dp square that calls [image] when clicked: the loaded image, the
 * upload progress, an error text, or a placeholder icon when there is no logo.
 */
@Composable
fun OrgDashboardControlImageContent(
    image: () -> Unit,
    logoState: LogoState,
    logoUploadingPercentage: Float?,
) {
    val logoSize = 150.dp
    // Modifier order matters here. The 8 dp padding sits outside the clip, so it is not part of
    // the 150 dp clickable square, and the click ripple stays inside the clipped shape.
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .clip(MaterialTheme.shapes.medium)
            .size(logoSize)
            .clickable(onClick = image),
        contentAlignment = Alignment.Center
    ) {
        // Only a change of logoState starts a transition. The upload percentage is read live, so
        // progress updates redraw without animating.
        AnimatedContent(logoState) { state ->
            UploadingLogoContent(state, logoUploadingPercentage, logoSize)
        }
    }
}
