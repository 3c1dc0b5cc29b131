/*
 * Wraps the filled Material Analytics icon in an object whose invoke operator lets call sites
 * write ParallelAnalysisAnalyticsIcon(color) like a composable function call.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Draws the Analytics icon tinted with the given color.
 */
object ParallelAnalysisAnalyticsIcon {
  @Composable
  operator fun invoke(color: Color) {
    // A null content description makes accessibility services treat the icon as decorative and
    // skip it.
    Icon(
      imageVector = Icons.Default.Analytics,
      contentDescription = null,
      tint = color
    )
  }
}
