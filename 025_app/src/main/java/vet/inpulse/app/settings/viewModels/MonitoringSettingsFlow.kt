/*
 * Narrows an audio settings flow to its monitoring section, and because each collect collects the
 * source anew, a cold source restarts for every collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings

internal class MonitoringSettingsFlow(
    private val source: Flow<AudioSettingsData>
) : Flow<MonitoringAudioSettings> {
    override suspend fun collect(collector: FlowCollector<MonitoringAudioSettings>) {
        source.collect(MonitoringSettingsFlowCollector(collector))
    }
}
