/*
 * Appends each HRV heart-rate value to the HRV chart data, then refreshes the ECG box's minimum
 * and maximum heart-rate text from the chart's stored values.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNullOrZero

internal class HrvEcgCollector(
	private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<Float> {
	override suspend fun emit(cardiacFrequencyBpMHz: Float) {
		viewModel.hrvEcgChartData.data.addData(cardiacFrequencyBpMHz)
		val cardiacFrequencies = viewModel.hrvEcgChartData.data.storage
		// The minimum ignores zero readings but the maximum does not, and both go through the same
		// null-or-zero formatter.
		viewModel.ecgBoxState.update { prev ->
			prev.copy(
				minHrvHeartRate = cardiacFrequencies.minOrNullFilteringZeroes().formatAsStringOrDashIfNullOrZero(),
				maxHrvHeartRate = cardiacFrequencies.maxOrNull().formatAsStringOrDashIfNullOrZero()
			)
		}
	}
}
