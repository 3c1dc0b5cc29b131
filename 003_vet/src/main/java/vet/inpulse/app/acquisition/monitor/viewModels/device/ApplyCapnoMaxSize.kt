/*
 * Sizes the capnography chart buffer to the samples that fit across the view width at the chosen
 * speed; a null view leaves it unchanged.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlin.math.roundToInt
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.SizeAndDensity

internal suspend fun MonitorAcquisitionDeviceViewModel.applyCapnoMaxSize(
  speed: CapnoSpeed,
  viewInfo: SizeAndDensity?
) {
  viewInfo?.let { info ->
    val windowTimeInS = with(info.density) { info.widthPx.toDp() } / speed.speedValue
    // Capnography sampling frequency in Hz
    val capnoFS = 100.0f
    // E.g. width 360 dp over speedValue 25 gives 14.4, times 100 Hz is 1440 samples.
    val maxSize = (windowTimeInS * capnoFS).roundToInt()
    capnoChartData.data.maxSize = maxSize
  }
}
