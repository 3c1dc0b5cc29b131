/*
 * Renders a clickable row shown for an ECG record under acquisition, made of a recording
 * animation, an "in acquisition" label and a launch icon. The class holds the observed window
 * list, the record screen, the window manager and the animation state and composition, and invoke
 * reads them when it composes. Clicking the row searches the open windows for an acquisition
 * screen of the same record and asks the window manager to bring that window forward.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.in_acquisition_text
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef

private class EcgRecordProfileScreenContentLambda(
    private val windows: State<List<WindowRef>>,
    private val screen: EcgRecordProfileScreen,
    private val windowManager: WindowManager,
    private val recordingLottieProgress: LottieAnimationState,
    private val recordingLottieData: LottieCompositionResult
) {
    @Composable
    operator fun invoke() {
        // Clipping comes before clickable, so the press ripple stays inside the medium rounded
        // shape.
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // Bring the acquisition window of this record to the front, if one is open
                    windows.value.firstOrNull {
                        (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == screen.recordId
                    }?.let { windowManager.bringToFront(it.id) }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Progress is passed as a lambda, so the painter reads the animation state when it
            // draws, not once when the row is composed.
            Image(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(iconSize),
                painter = rememberLottiePainter(
                    composition = recordingLottieData.value,
                    progress = { recordingLottieProgress.value }
                ),
                contentDescription = null
            )
            Text(
                stringResource(Res.string.in_acquisition_text),
                modifier = Modifier
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.labelMedium
            )
            Icon(
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(iconSize),
                imageVector = Icons.AutoMirrored.Filled.Launch,
                contentDescription = null
            )
        }
    }
}
