/*
 * Forwards the volume inside the monitoring section of every audio settings value to the
 * downstream collector, unchanged and in arrival order.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

internal class MonitoringVolumeFlowCollector(
    private val downstream: FlowCollector<Volume>
) : FlowCollector<AudioSettingsData> {
    override suspend fun emit(value: AudioSettingsData) {
        downstream.emit(value.monitoring.volume)
    }
}
