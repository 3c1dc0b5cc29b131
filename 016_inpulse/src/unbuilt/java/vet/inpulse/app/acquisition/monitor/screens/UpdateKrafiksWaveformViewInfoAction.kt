/*
 * Returns updateKrafiksWaveformViewInfo bound to the given view model, forwarding each
 * SizeAndDensity value it receives to that method.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.shared.utils.SizeAndDensity

private fun updateKrafiksWaveformViewInfoAction(viewModel: MonitorAcquisitionViewModel): (SizeAndDensity) -> Unit {
    return viewModel::updateKrafiksWaveformViewInfo
}
