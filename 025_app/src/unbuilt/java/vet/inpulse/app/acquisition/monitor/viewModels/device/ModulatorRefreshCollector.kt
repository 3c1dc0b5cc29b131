package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings

// When the user adjusts the band (bandMinHz/bandMaxHz), rebuild the
// modulator and recompute the current frequency for the new range.
internal class ModulatorRefreshCollector(
	private val modulatorRef: AtomicRef<BeepFrequencySpo2Modulator>,
	private val lastSpo2: AtomicRef<Float>,
	private val frequency: AtomicRef<Double>,
) : FlowCollector<MonitoringAudioSettings> {

	override suspend fun emit(value: MonitoringAudioSettings) {
		// The new modulator is stored before recomputing, so the frequency is derived from the new
		// band and the last stored SpO2.
		modulatorRef.value = BeepFrequencySpo2Modulator(value.bandMinHz, value.bandMaxHz)
		recomputeFrequency(modulatorRef, lastSpo2, frequency)
	}
}
