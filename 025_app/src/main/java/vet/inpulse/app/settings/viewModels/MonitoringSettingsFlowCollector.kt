/*
 * Passes the whole monitoring section of each audio settings value downstream, while the
 * monitoring volume collector picks out the nested volume separately.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings

internal class MonitoringSettingsFlowCollector(
    private val downstream: FlowCollector<MonitoringAudioSettings>
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        downstream.emit(value.monitoring)
    }
}
