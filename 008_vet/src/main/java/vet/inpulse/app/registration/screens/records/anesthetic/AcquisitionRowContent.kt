/*
 * Shows a clickable row while a record is being acquired: an animated recording indicator, a
 * localized label and a launch icon. Clicking the row searches the shared list of open windows for
 * a RecordAcquisitionScreen whose record id matches this screen's record, then asks the
 * WindowManager to raise that window. The caller supplies the animation's composition and
 * progress, and the row only reads them.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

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

@Composable
private fun AcquisitionRowContent(
    windows: State<List<WindowRef>>,
    screen: AnestheticRecordProfileScreen,
    windowManager: WindowManager,
    recordingLottieProgress: LottieAnimationState,
    recordingLottieData: LottieCompositionResult,
) {

    // Focuses the open acquisition window for this record, if there is one
    fun bringAcquisitionToFront() {
        // Reads windows.value when the row is clicked, not when it is composed, so the search sees
        // the current window list. The first match wins, and if no window matches, the click does
        // nothing.
        val ref = windows
            .value
            .firstOrNull { ref ->
                (ref.screen as? RecordAcquisitionScreen)
                    ?.recordRef
                    ?.recordId == screen.recordId
            }
            ?: return

        // The window manager is keyed by the WindowRef's own id, not by the record id that was
        // used to find it.
        windowManager.bringToFront(ref.id)
    }

    // The clip comes before clickable, so the click ripple stays inside the medium shape's rounded
    // corners.
    Row(modifier = Modifier
        .clip(MaterialTheme.shapes.medium)
        .clickable { bringAcquisitionToFront() }
        ,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val composition = recordingLottieData.value
        // Progress is passed as a lambda, so the painter reads the animation state each time it
        // draws instead of capturing one value during composition.
        Image(modifier = Modifier
            .padding(start = 4.dp)
            .size(iconSize),
            contentDescription = null,
            painter = rememberLottiePainter(
                composition = composition,
                progress = {
                    recordingLottieProgress.value
                }
            )
        )
        Text(
            modifier = Modifier
                .padding(start = 8.dp),
            text = stringResource(Res.string.in_acquisition_text),
            style = MaterialTheme.typography.labelMedium
        )
        // Like the animation, this icon has no content description, so only the label text is
        // announced to accessibility services.
        Icon(
            modifier = Modifier
                .padding(end = 4.dp)
                .size(iconSize),
            imageVector = Icons.AutoMirrored.Filled.Launch,
            contentDescription = null,
        )
    }
}
