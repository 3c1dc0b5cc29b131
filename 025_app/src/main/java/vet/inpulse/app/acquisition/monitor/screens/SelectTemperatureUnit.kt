/*
 * Adapts the view model's temperature-unit setter into a (TemperatureUnit) -> Unit function
 * object, passing each selected unit straight through.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

internal class SelectTemperatureUnit(private val viewModel: MonitorAcquisitionConfigurationViewModel) : (TemperatureUnit) -> Unit {
    override fun invoke(it: TemperatureUnit) {
        viewModel.setSelectedTemperatureUnit(it)
    }
}
