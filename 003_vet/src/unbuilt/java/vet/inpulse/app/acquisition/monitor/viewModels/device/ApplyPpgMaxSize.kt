/*
 * Does the same sizing as the ECG charts but for the single PPG buffer. It keeps the ECG speed and
 * the summary ECG vertical millimetres, takes the PPG nominal rate and applies the PPG
 * downsampling factor.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.shared.models.EcgSpeed

/**
 * This function is used to calculate the amount of samples to store in memory.
 */
internal suspend fun MonitorAcquisitionDeviceViewModel.applyPpgMaxSize(
  speed: EcgSpeed,
  ppgNominalRate: Float,
  viewInfo: SizeAndDensity?,
  visibleCharts: Int
) {
  // An absent or zero-sized view skips resizing.
  viewInfo?.takeIf { it.widthPx != 0 && it.heightPx != 0 }?.let { info ->
    calculateChartMaxSamples(
      speed.speedValue,
      ppgNominalRate,
      (info.heightPx / visibleCharts.toFloat()).toInt(),
      info.widthPx,
      summaryEcgChartVerticalMillimeters
    ).div(ppgDownsamplingFactor).let { maxSize ->
      ppgChartData.maxSize = maxSize
    }
  }
}
