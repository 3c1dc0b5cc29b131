/*
 * Adapts the view model into a one-argument callback that hands each SizeAndDensity value,
 * unchanged, to updateKrafiksWaveformViewInfo every time it is invoked.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class UpdateKrafiksWaveformViewInfoAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<SizeAndDensity, Unit> {
    override fun invoke(sizeAndDensity: SizeAndDensity) {
        viewModel.updateKrafiksWaveformViewInfo(sizeAndDensity)
    }
}
