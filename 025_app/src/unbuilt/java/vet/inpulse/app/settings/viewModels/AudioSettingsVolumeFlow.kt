/*
 * Derives a flow of volumes from a flow of audio settings by wrapping each incoming collector in
 * AudioSettingsVolumeCollector and then collecting the source.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.Volume

class AudioSettingsVolumeFlow(
    private val source: Flow<AudioSettingsData>
) : Flow<Volume> {

    override suspend fun collect(collector: FlowCollector<Volume>) {

        // Each collect call starts its own collection of the source flow.
        source.collect(AudioSettingsVolumeCollector(collector))
    }

}
