/*
 * Draws the ECG record profile's in-acquisition chip: a row holding a Lottie animation, a
 * localized label and a launch icon, centered across the full width and wrapped in a tooltip. The
 * caller supplies the window state, window manager, Lottie composition result and animation state.
 * Clicking the chip passes the manager and window state to openAcquisition. Being an extension on
 * AnimatedVisibilityScope, the chip can only be composed inside an animated-visibility content
 * block.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import zalnenex.app.generated.resources.open_current_acquisition
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.WindowManager

/**
 * Keeps no fields, so every input reaches the chip through the method's parameters.
 */
class EcgRecordProfileScreen : RecordProfileScreen {
    // Centered chip showing the running acquisition; clicking it opens the acquisition window.
    @Composable
    private fun AnimatedVisibilityScope.acquisitionContent(
        windows: State<*>,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult
    ) {
        // fillMaxWidth gives the row the whole width, so Arrangement.Center can place the chip in
        // the middle; a wrap-content row would leave nothing to center within.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Hovering over any part of the chip shows the localized open-current-acquisition
            // hint.
            InpTooltipView(
                tooltip = stringResource(Res.string.open_current_acquisition)
            ) {
                // clip comes before clickable, so the click indication is cut to the medium theme
                // shape instead of a rectangle.
                Row(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .clickable { openAcquisition(windowManager, windows) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Progress is passed as a lambda, so the animation state is read when the
                    // painter draws, not captured once during composition.
                    Image(
                        painter = rememberLottiePainter(
                            composition = recordingComposition(recordingLottieData),
                            progress = { recordingLottieProgress.value.toFloat() }
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(iconSize)
                    )
                    // This start padding adds to the row's 8.dp spacing, leaving 16.dp between
                    // animation and text.
                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = stringResource(Res.string.in_acquisition_text),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The 4.dp end padding matches the image's 4.dp start padding, giving the chip
                    // even inner edges.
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
    }
}
