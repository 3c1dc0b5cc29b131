/*
 * Collects audio settings and applies the alerts volume's oscAmplitude to the AlertBeeper on every
 * emission.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.beeper.AlertBeeper
import vet.inpulse.app.shared.settings.data.AudioSettingsData

internal class StartTestCollector(
    private val alertBeeper: AlertBeeper
) : FlowCollector<AudioSettingsData> {

    override suspend fun emit(value: AudioSettingsData) {
        // Only the alerts volume is read here; all other settings fields are ignored.
        alertBeeper.setVolume(value.alerts.volume.oscAmplitude)
    }

}
