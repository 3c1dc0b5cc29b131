/*
 * Renders an animated logo slot. While uploading, it shows a 36 dp spinner. Otherwise it shows a
 * clickable 150 dp box whose content animates between logo states. The constructor fixes the click
 * callback, logo state and optional percentage; invoke, run in an AnimatedContentScope, picks the
 * branch from its flag.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.LogoState

internal class LogoAnimatedContent(
  private val onImageClick: () -> Unit,
  private val logoState: LogoState,
  private val logoUploadingPercentage: Float?
) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    uploading: Boolean
  ) {
    if (uploading) {
      CircularProgressIndicator(
        modifier = Modifier
          .size(36.dp)
      )
    } else {
      // Padding comes before clip, so the 8 dp margin stays outside the rounded shape and the
      // click area.
      Box(
        modifier = Modifier
          .padding(
            vertical = 8.dp
          )
          .clip(
            MaterialTheme.shapes.medium
          )
          .size(150.dp)
          .clickable(onClick = onImageClick),
        contentAlignment = Alignment.Center
      ) {
        // The nested animation is keyed on logoState, and the percentage, which may be null, goes
        // to the state renderer.
        AnimatedContent(
          targetState = logoState,
          content = logoStateContent(logoUploadingPercentage = logoUploadingPercentage),
        )
      }
    }
  }
}
