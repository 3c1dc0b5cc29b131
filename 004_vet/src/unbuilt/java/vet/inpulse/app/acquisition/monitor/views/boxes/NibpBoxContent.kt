/*
 * Chooses the button shown in the NIBP box from the current NibpState. The class is built once
 * with icon size, click handler and text style, then called like a function for each state, and
 * the when expression's result is returned. Both branches pass the same onMeasureButtonClicked, so
 * that callback itself must tell starting a measurement from cancelling one.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.measure

import vet.inpulse.core.acquisition.modules.NibpState

// While idle the button starts a measurement; in any other state it shows "cancel".
class NibpBoxContent(
        private val iconsSize: Dp,
        private val onMeasureButtonClicked: () -> Unit,
        private val textStyle: TextStyle,
) {

    @Composable
    operator fun invoke(
            animatedContentScope: AnimatedContentScope,
            measurementState: NibpState,
    ) = when (measurementState) {
        NibpState.IDLE -> AcquisitionBoxIcon(
                text = Res.string.measure,
                icon = null,
                iconsSize,
                onClick = onMeasureButtonClicked,
        ) { measureLabel(textStyle) }

        else -> AcquisitionBoxIcon(
                text = Res.string.cancel,
                icon = null,
                iconsSize,
                onClick = onMeasureButtonClicked,
        ) { cancelLabel(textStyle) }
    }

}
