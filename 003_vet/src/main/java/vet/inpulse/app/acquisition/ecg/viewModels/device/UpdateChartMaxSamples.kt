/*
 * Sets the capacity of every lead's circular chart buffer from the paper speed, nominal sampling
 * rate, view size in pixels and the chart's vertical millimetre span.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.models.EcgSpeed

suspend fun EcgAcquisitionDeviceViewModel.updateChartMaxSamples(
    speed: EcgSpeed,
    nominalRate: EcgSamplingRate,
    viewInfo: SizeAndDensity?,
    chartData: Map<EcgLead, CircularFloatArray>
) {
    // Nothing to size until the chart view has real dimensions
    if (viewInfo == null || viewInfo.widthPx == 0 || viewInfo.heightPx == 0) {
        return
    }

    val maxSize = calculateChartMaxSamples(
        speed.speedValue,
        nominalRate.nominal,
        viewInfo.heightPx,
        viewInfo.widthPx,
        ecgChartVerticalMillimeters
    )
    // The buffers hold downsampled points, so the sample count is divided by
    // ecgDownsamplingFactor; for example, 2000 samples with a factor of 4 gives 500.
    chartData.forEach { (_, data) -> data.maxSize = maxSize / ecgDownsamplingFactor }
}
