/*
 * Sets every ECG lead buffer to one shared sample capacity. The view height is split evenly across
 * the visible charts, and calculateChartMaxSamples turns that height, the width, the speed and the
 * nominal rate into a sample count. That count is then divided by the downsampling factor.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.models.EcgSpeed

internal suspend fun MonitorAcquisitionDeviceViewModel.applyEcgMaxSize(
  speed: EcgSpeed,
  nominalRate: EcgSamplingRate,
  viewInfo: SizeAndDensity?,
  visibleCharts: Int,
  chartData: Map<EcgLead, CircularFloatArray>
) {
  // A null view, or one not yet measured with zero width or height, skips resizing and keeps the
  // current sizes.
  viewInfo?.takeIf { it.widthPx != 0 && it.heightPx != 0 }?.let { info ->
    calculateChartMaxSamples(
      speed.speedValue,
      nominalRate.nominal,
      (info.heightPx / visibleCharts.toFloat()).toInt(),
      info.widthPx,
      summaryEcgChartVerticalMillimeters
    ).div(ecgDownsamplingFactor).let { maxSize ->
      chartData.forEach { (_, circularFloatArray) -> circularFloatArray.maxSize = maxSize }
    }
  }
}
