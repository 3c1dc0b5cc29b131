/*
 * Wraps the view model's temperature-unit setter as a one-argument function object, so it can be
 * passed wherever a (TemperatureUnit) -> Unit callback is expected.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

/**
 * Function reference to [MonitorAcquisitionConfigurationViewModel.setSelectedTemperatureUnit].
 */
internal class SetTemperatureUnitReference(
    private val viewModel: MonitorAcquisitionConfigurationViewModel,
) : Function1<TemperatureUnit, Unit> {
    /**
     * Forwards each call directly to the held view model.
     */
    override fun invoke(temperatureUnit: TemperatureUnit) =
        viewModel.setSelectedTemperatureUnit(temperatureUnit)
}
