/*
 * Writes each ECG sample into the monitor chart buffers and tells the waveform sync object when
 * the first buffer wraps, which marks the end of an ECG screen.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.acquisition.shared.utils.EcgAcquisitionUtils
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.shared.models.EcgLeadData

internal class EcgChartCollector(
	private val chartBuffers: List<CircularFloatArray>,
	private val viewModel: MonitorAcquisitionDeviceViewModel,
) : FlowCollector<EcgLeadData> {
	override suspend fun emit(value: EcgLeadData) {
		// This cursor is read before writing so that the wrap check below can compare positions.
		val initialFirstBufferCursor = chartBuffers.first().cursor
		// The Cabrera preference is read again for every sample.
		EcgAcquisitionUtils.addEcgLeadDataIntoChartBuffersForMonitor(value, chartBuffers, viewModel.preferences.useCabreraSystem.value)
		// A cursor that moved backwards means the buffer wrapped around to the start of the screen
		if (chartBuffers.first().cursor < initialFirstBufferCursor) {
			viewModel.ecgPpgWaveformSync.endOfEcgScreenReached()
		}
	}
}
