@file:JvmName("HrvGraphViewKt")

package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Wraps HrvFabContent in a primary-coloured extended FAB and passes every parameter through
 * unchanged, so the heart-rate figures, selection state, transitions and the three request
 * callbacks are all handled by the content.
 */
@Composable
private fun HrvExtendedFab(
  minHeartRate: Int,
  meanHeartRate: Int,
  maxHeartRate: Int,
  hasSelection: Boolean,
  enter: EnterTransition,
  exit: ExitTransition,
  interactionSelectRegionIcon: MutableInteractionSource,
  isSelectRegionHovered: Boolean,
  onClearSelectRegionRequest: () -> Unit,
  onDetectRPeaksRequest: () -> Unit,
  onResetHeartRatesRequested: () -> Unit,
  hoverSelectRegionIconColor: Color,
  hrvGraphWidth: Dp,
) {
  // The button's own click does nothing and its icon slot is empty; only the controls inside the
  // text slot act, and the height is fixed at 36 dp.
  ExtendedFloatingActionButton(
    onClick = {},
    text = {
      HrvFabContent(
        minHeartRate = minHeartRate,
        meanHeartRate = meanHeartRate,
        maxHeartRate = maxHeartRate,
        hasSelection = hasSelection,
        enter = enter,
        exit = exit,
        interactionSelectRegionIcon = interactionSelectRegionIcon,
        isSelectRegionHovered = isSelectRegionHovered,
        onResetHeartRatesRequested = onResetHeartRatesRequested,
        onDetectRPeaksRequest = onDetectRPeaksRequest,
        onClearSelectRegionRequest = onClearSelectRegionRequest,
        hoverSelectRegionIconColor = hoverSelectRegionIconColor,
        hrvGraphWidth = hrvGraphWidth,
      )
    },
    containerColor = MaterialTheme.colorScheme.primary,
    contentColor = MaterialTheme.colorScheme.onPrimary,
    icon = {},
    modifier = Modifier.height(36.dp),
  )
}
