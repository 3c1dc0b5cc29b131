/*
 * Draws the solid FontAwesome FilePdf vector as a Material icon sized by the constructor's
 * iconSize. It is a composable lambda, so callers such as RecordExamTooltip can build it and
 * invoke it.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.report_export_icon_description
import org.jetbrains.compose.resources.stringResource

internal class RecordPdfIcon(
  private val iconSize: Dp,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // No tint is passed, so the Icon default color applies.
    Icon(
      imageVector = FontAwesomeIcons.Solid.FilePdf,
      contentDescription = stringResource(Res.string.report_export_icon_description),
      modifier = Modifier.size(iconSize),
    )
  }
}
