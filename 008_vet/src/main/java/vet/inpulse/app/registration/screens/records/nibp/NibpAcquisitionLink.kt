/*
 * Shows a clickable row with an animated recording indicator, an "in acquisition" label and a
 * launch icon, all drawn at the same icon size. Clicking reads the current list of open windows,
 * finds the acquisition window for the record this screen shows and asks the window manager to
 * bring it to the front. The window list and the animation state are passed in by the caller, so
 * this class only reads them.
 */
package vet.inpulse.app.registration.screens.records.nibp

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

/**
 * The animation progress and composition come from the caller, so this class only draws the
 * current frame and never starts or stops the animation.
 */
internal class NibpAcquisitionLink(
    private val windows: State<List<WindowRef>>,
    private val screen: NibpRecordProfileScreen,
    private val windowManager: WindowManager,
    private val recordingLottieProgress: LottieAnimationState,
    private val recordingLottieData: LottieCompositionResult,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // Bring the acquisition window of this record to the front, if one is open
                    val windowRef = windows.value.firstOrNull {
                        // The safe cast turns any screen that is not a RecordAcquisitionScreen
                        // into null, so its id is compared as null against this screen's recordId.
                        val currentScreen = it.screen
                        (currentScreen as? RecordAcquisitionScreen)?.recordRef?.recordId == this.screen.recordId
                    }
                    // If several windows match, only the first in list order is raised. If none
                    // match, the click does nothing.
                    windowRef?.let { windowManager.bringToFront(it.id) }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            // The images carry no content description, so this text is the row's only readable
            // label.
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = stringResource(Res.string.in_acquisition_text),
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
