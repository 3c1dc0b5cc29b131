/*
 * Two private composables each draw a clickable icon that asks the caller to flip a mode by
 * passing the negation of the current enabled flag to a callback. Each button hands one
 * caller-owned MutableInteractionSource to both its hoverable and clickable modifiers, so hover
 * and press interactions go to the same source. Hover enablement and icon tint come from State
 * values passed in, read through helper functions. The screenshot button is also wrapped in a
 * tooltip.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.screenshot_mode
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView

// Icon button of the inferior menu that toggles the arrhythmia ruler mode.
@Composable
private fun ArrhythmiaRulerModeButton(
    interactionSource: MutableInteractionSource,
    onArrhythmiaRulerModeRequest: (Boolean) -> Unit,
    arrhythmiaRulerModeEnabled: Boolean,
    isArrhythmiaRulerModeHovered: State<Boolean>,
    arrhythmiaRulerModeColor: State<Color>,
) {
    // The lambda is keyed on both the callback and the flag, so it is rebuilt when either changes
    // and never requests a stale value: with the flag false a click calls the callback with true,
    // and once the parent recomposes with true, the new lambda sends false.
    val onClick = remember(onArrhythmiaRulerModeRequest, arrhythmiaRulerModeEnabled) {
        { onArrhythmiaRulerModeRequest(!arrhythmiaRulerModeEnabled) }
    }

    // With indication set to null, a click draws no press effect on this box.
    Box(
        modifier = Modifier
            .hoverable(
                interactionSource = interactionSource,
                enabled = arrhythmiaRulerModeHoveredValue(isArrhythmiaRulerModeHovered)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription leaves the icon without a spoken label.
        Icon(
            imageVector = Icons.Default.Straighten,
            contentDescription = null,
            tint = arrhythmiaRulerModeColorValue(arrhythmiaRulerModeColor)
        )
    }
}

// Icon button with a tooltip that toggles the screenshot mode.
@Composable
private fun CaptureScreenModeTooltip(
    interactionCaptureScreen: MutableInteractionSource,
    onCaptureScreenModeRequest: (Boolean) -> Unit,
    screenShotModeEnabled: Boolean,
    isCaptureHovered: State<Boolean>,
    hoverCaptureScreenColor: State<Color>,
) {
    // The tooltip shows the localized screenshot_mode string around the button.
    InpTooltipView(
        text = stringResource(Res.string.screenshot_mode)
    ) {
        // As in the ruler button, keying on screenShotModeEnabled keeps the toggled value current.
        val onClick = remember(onCaptureScreenModeRequest, screenShotModeEnabled) {
            { onCaptureScreenModeRequest(!screenShotModeEnabled) }
        }

        Box(
            modifier = Modifier
                .hoverable(
                    interactionSource = interactionCaptureScreen,
                    enabled = captureHoveredValue(isCaptureHovered)
                )
                .clickable(
                    interactionSource = interactionCaptureScreen,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.FitScreen,
                contentDescription = null,
                tint = hoverCaptureScreenColorValue(hoverCaptureScreenColor)
            )
        }
    }
}
