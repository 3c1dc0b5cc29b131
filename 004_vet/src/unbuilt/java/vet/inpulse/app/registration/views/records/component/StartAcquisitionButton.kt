/*
 * Shows a button with a bold label that reads resume or start acquisition depending on
 * canResumeAcquisition, and animates the change between the two. The click handler, modifier and
 * enabled flag pass straight to Button.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.resume_acquisition
import zalnenex.app.generated.resources.start_acquisition
import org.jetbrains.compose.resources.stringResource

@Composable
fun StartAcquisitionButton(
    modifier: Modifier,
    enabled: Boolean = true,
    canResumeAcquisition: Boolean,
    onClick: () -> Unit
){
    val text = if (canResumeAcquisition) Res.string.resume_acquisition else Res.string.start_acquisition
    Button(onClick = onClick,modifier = modifier,enabled = enabled) {
        // Keyed on the chosen string resource, so the transition runs only when
        // canResumeAcquisition flips.
        AnimatedContent(targetState = text) {
            Text(stringResource(it), fontWeight = FontWeight.Bold)
        }
    }
}
