/*
 * Wraps an audio settings flow as a cold flow that re-collects the source for each collector and
 * passes on only each value's monitoring section.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings

/** Narrows the audio preferences stream down to the monitoring settings. */
internal class MonitoringFlow(private val source: Flow<AudioSettingsData>) :
	Flow<MonitoringAudioSettings> {

	override suspend fun collect(collector: FlowCollector<MonitoringAudioSettings>) {
		// Emits once per upstream value, repeats included, and any source error reaches the
		// collector.
		source.collect { collector.emit(it.monitoring) }
	}
}
