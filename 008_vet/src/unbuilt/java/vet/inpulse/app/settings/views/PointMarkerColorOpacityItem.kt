/*
 * Shows the point marker color opacity as a slider over the range and step count carried by
 * ChartColorOpacity.Default. Changes are reported through a callback instead of being held here.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SliderView

internal class PointMarkerColorOpacityItem(
    private val pointMarkerColorOpacity: ChartColorOpacity.Default,
    private val onPointMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
    private val useColumn: State<Boolean>,
) : @Composable RowOrColumnScope.(PaddingValues) -> Unit {

    @Composable
    override fun invoke(scope: RowOrColumnScope, padding: PaddingValues): Unit = with(scope) {
        // When useColumn is true the slider spans the full width; otherwise it takes weight 1 in
        // the scope. Unlike the thickness items, a change builds a fresh ChartColorOpacity.Default
        // from the slider value alone instead of copying the current instance.
        SliderView(
            modifier = this@PointMarkerColorOpacityItem.useColumn.value.let { isVaritcal ->
                if (isVaritcal) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.weight(1F)
                }
            },
            value = pointMarkerColorOpacity.value,
            valueRange = pointMarkerColorOpacity.minValue..pointMarkerColorOpacity.maxValue,
            steps = pointMarkerColorOpacity.sliderSteps,
            onValueChange = {
                onPointMarkerColorOpacityChanged(ChartColorOpacity.Default(it))
            }
        )
    }
}
