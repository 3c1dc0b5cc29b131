/*
 * Shows a Material button that starts acquisition, or resumes it when canResumeAcquisition is
 * true, and passes modifier, enabled and onClick straight to Button.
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

/**
 * enabled has a default but comes before required parameters, so a caller that omits it must name
 * canResumeAcquisition.
 */
@Composable
fun StartAcquisitionButton(
  modifier: Modifier,
  enabled: Boolean = true,
  canResumeAcquisition: Boolean,
  onClick: () -> Unit,
) {
  // The animated target is the string resource itself, so the transition runs only when
  // canResumeAcquisition flips.
  Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
  ) {
    // Animates the label change between "start" and "resume"
    AnimatedContent(
      targetState = if (canResumeAcquisition) Res.string.resume_acquisition else Res.string.start_acquisition,
    ) { contentState ->
      Text(text = stringResource(contentState))
    }
  }
}
