/*
 * Adapts a collector of volumes into one that accepts whole audio settings, forwarding only the
 * alerts volume of each received value.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

internal class AlertsVolumeFlowCollector(
    private val downstream: FlowCollector<Volume>
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        downstream.emit(value.alerts.volume)
    }
}
