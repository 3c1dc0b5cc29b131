/*
 * Renders a Material 3 button whose label reads resume or start acquisition depending on a flag,
 * and animates between the two labels when the flag changes.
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
 * The Button receives onClick unchanged and does not invoke it while enabled is false.
 */
@Composable
fun StartAcquisitionButton(
    modifier: Modifier,
    enabled: Boolean = true,
    canResumeAcquisition: Boolean,
    onClick: () -> Unit,
) {
    // The resource key is the animation target, not the resolved string, so AnimatedContent runs
    // only when canResumeAcquisition flips. For example, false to true swaps start_acquisition for
    // resume_acquisition.
    val text = if (canResumeAcquisition) {
        Res.string.resume_acquisition
    } else {
        Res.string.start_acquisition
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        // Animates the label change between start and resume
        AnimatedContent(
            targetState = text
        ) {
            // Here it is the key for that state, so the outgoing and incoming labels each resolve
            // their own text during the transition.
            Text(text = stringResource(it))
        }
    }
}
