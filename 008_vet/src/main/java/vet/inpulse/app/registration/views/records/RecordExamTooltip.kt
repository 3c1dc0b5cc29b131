/*
 * Wraps the PDF icon in a tooltip whose text is the exam_has_reports string, shaped as a lambda
 * that takes an AnimatedVisibilityScope.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.exam_has_reports
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

internal class RecordExamTooltip(
  private val iconSize: Dp,
) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(
    visibilityScope: AnimatedVisibilityScope,
  ) {
    // Each composition builds the icon with the captured iconSize and invokes it at once as the
    // tooltip content.
    InpTooltipView(
      contentDescription = stringResource(Res.string.exam_has_reports),
    ) { RecordPdfIcon(iconSize).invoke() }
  }
}
