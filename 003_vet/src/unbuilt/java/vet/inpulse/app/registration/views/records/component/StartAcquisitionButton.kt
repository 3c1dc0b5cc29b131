/*
 * Shows a button labelled resume or start acquisition according to canResumeAcquisition, animating
 * the label when that flag flips, while clicks go straight to onClick.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.resume_acquisition
import zalnenex.app.generated.resources.start_acquisition
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun StartAcquisitionButton(
  modifier: Modifier,
  enabled: Boolean = true,
  canResumeAcquisition: Boolean,
  onClick: () -> Unit
) {
  val text =
    if (canResumeAcquisition) Res.string.resume_acquisition else Res.string.start_acquisition
  Button(
    modifier = modifier,
    enabled = enabled,
    onClick = onClick
  ) {
    // The target state is the resource key rather than the resolved text, so the animation runs
    // only when the chosen resource changes.
    AnimatedContent(
      targetState = text,
      content = {
        Text(text = stringResource(it))
      }
    )
  }
}
