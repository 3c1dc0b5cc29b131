/*
 * Draws the logo area: a spinner while a boolean flag is true, otherwise a clickable 150 dp box
 * with rounded corners whose inner content animates between logo states. The AnimatedContentScope
 * receiver means it runs inside an outer AnimatedContent that switches on that flag. Each logo
 * state is drawn by LogoStateContent, which also receives the upload percentage.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.LogoState

private class LogoUploadContent(
    private val onImageClick: () -> Unit,
    private val logoState: LogoState,
    private val logoUploadingPercentage: Float?,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: Boolean) {
        // While the flag is true, a 36 dp spinner replaces the whole box, so nothing can be
        // clicked.
        if (it) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp)
            )
        } else {
            Box(
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .size(150.dp)
                    .clickable(onClick = remember(onImageClick) { { onImageClick() } }),
                contentAlignment = Alignment.Center
            ) {
                // Only logoState is the target, so a percentage change updates in place, while a
                // state change animates the swap.
                AnimatedContent(
                    targetState = logoState
                ) { state ->
                    with(LogoStateContent(logoUploadingPercentage)) { invoke(state) }
                }
            }
        }

    }
}
