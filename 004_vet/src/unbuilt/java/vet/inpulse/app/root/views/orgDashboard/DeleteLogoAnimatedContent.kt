/*
 * Renders an animated slot's content: a delete-logo icon button, shown only while the uploading
 * flag is true, whose tap calls the stored callback.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DeleteLogoAnimatedContent(
  private val onDeleteLogoRequest: () -> Unit
) {
  @Composable
  operator fun AnimatedContentScope.invoke(
    uploading: Boolean
  ) {
    if (uploading) {
      IconButton(
        onClick = onDeleteLogoRequest,
        content = deleteLogoIconContent(),
      )
    }
  }
}
