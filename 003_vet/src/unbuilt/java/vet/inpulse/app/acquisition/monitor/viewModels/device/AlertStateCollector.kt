/*
 * Fans each alert state out to the view model: it stores the whole state, then sets each parameter
 * box's issue flag and the apnea flag. Each field changes through its own atomic update, so an
 * observer can briefly see some boxes already changed and others not yet.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

class AlertStateCollector(private val viewModel: MonitorAcquisitionDeviceViewModel) :
    FlowCollector<AcquisitionAlertState> {
    override suspend fun emit(value: AcquisitionAlertState) {
        viewModel.logger.d { "Alert state updated: $value" }
        viewModel.alertState.update { value }
        viewModel.ecgBoxState.update { it.copy(anyIssuesWithEcg = value.anyIssuesWithEcg) }
        // The PPG box is flagged when either PPG or SpO2 has issues, so an SpO2-only issue still
        // marks it.
        viewModel.ppgBoxState.update { it.copy(anyIssuesWithPpg = value.anyIssuesWithPpg || value.anyIssuesWithSpo2) }
        viewModel.temperatureBoxState.update { it.copy(anyIssuesWithTemperature = value.anyIssuesWithTemperature) }
        viewModel.nibpBoxState.update { it.copy(anyIssuesWithNibp = value.anyIssuesWithNibp) }
        viewModel.capnoBoxState.update { it.copy(anyIssuesWithCapno = value.anyIssuesWithCapno) }
        viewModel.emitApneaAlert.update { value.apneaDetected }
    }
}
