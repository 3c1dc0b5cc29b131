/*
 * Builds the slider for the background contrast setting. It reads the value, range and step count
 * from a BackgroundContrast, and wraps each slider value in a new BackgroundContrast for the
 * callback. The slider width follows useColumnDelegate.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

internal class BackgroundContrastItemContent(
    private val backgroundContrast: BackgroundContrast,
    private val onBackgroundContrastChanged: (BackgroundContrast) -> Unit,
    private val useColumnDelegate: State<Boolean>,
) {
    @Composable
    operator fun RowOrColumnScope.invoke(
        contentPadding: PaddingValues,
    ) {
        SliderView(
            modifier = Modifier.let {
                // Reading the State during composition recomposes the slider when the layout flag
                // flips. In column mode the slider fills the width; otherwise the modifier goes
                // through the scope's weight with 1f.
                if (useColumnDelegate.value) {
                    it.fillMaxWidth()
                } else {
                    weight(modifier = it, weight = 1f)
                }
            },
            sliderState = backgroundContrast.value,
            sliderRange = backgroundContrast.minValue..backgroundContrast.maxValue,
            sliderSteps = backgroundContrast.sliderSteps,
            onStateChanged = remember(onBackgroundContrastChanged) {
                { value -> onBackgroundContrastChanged(BackgroundContrast(value)) }
            }
        )
    }
}
