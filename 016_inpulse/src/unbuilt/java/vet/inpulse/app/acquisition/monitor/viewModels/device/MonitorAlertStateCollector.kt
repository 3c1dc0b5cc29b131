/*
 * Compares each incoming alert state with the previous one and clears the view model's snooze flag
 * when any category goes from clear to flagged. It then publishes the state and refreshes the
 * visual alerts. The previous state is kept in this collector instance.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/**
 * Collects alert state updates, clears the snooze when a new issue appears and
 * forwards the state to the view model.
 */
class MonitorAlertStateCollector(
    private val viewModel: MonitorAcquisitionDeviceViewModel,
    private var previousState: AcquisitionAlertState
) : FlowCollector<AcquisitionAlertState> {
    override suspend fun emit(currentState: AcquisitionAlertState) {
        // Only a false-to-true change counts, so a snooze set while ECG is already flagged stays
        // set for as long as ECG remains flagged.
        val hasNewEcgIssue = !previousState.anyIssuesWithEcg && currentState.anyIssuesWithEcg
        val hasNewPpgIssue = !previousState.anyIssuesWithPpg && currentState.anyIssuesWithPpg
        val hasNewSpo2Issue = !previousState.anyIssuesWithSpo2 && currentState.anyIssuesWithSpo2
        val hasNewNibpIssue = !previousState.anyIssuesWithNibp && currentState.anyIssuesWithNibp
        val hasNewTemperatureIssue =
            !previousState.anyIssuesWithTemperature && currentState.anyIssuesWithTemperature
        val hasNewCapnoIssue = !previousState.anyIssuesWithCapno && currentState.anyIssuesWithCapno
        val hasNewApneaIssue = !previousState.apneaDetected && currentState.apneaDetected

        if (hasNewEcgIssue || hasNewPpgIssue || hasNewSpo2Issue || hasNewNibpIssue ||
            hasNewTemperatureIssue || hasNewCapnoIssue || hasNewApneaIssue
        ) {
            viewModel.isAlertSnoozedInternal.update { false }
        }

        // Saved before publishing so the next emission compares against this state.
        previousState = currentState
        viewModel.alertState.update { currentState }

        viewModel.updateVisualAlerts(currentState)
    }
}
