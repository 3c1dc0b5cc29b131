package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import vet.inpulse.app.beeper.Beeper
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

/**
 * Suspends until every child finishes; the beep stream is collected in this body and the two
 * launched collectors keep running, so the call returns only when the caller's scope is cancelled.
 */
internal suspend fun EcgAcquisitionDeviceViewModel.configurePulseBeepScope(
    module: PulseBeepAcquisitionControllerModule,
    beeper: Beeper
) = coroutineScope {
    // Stop the beeper when ecg sound is disabled
    launch {
        isEcgSoundActive().collect { isActive ->
            if (isActive.not()) {
                beeper.stop()
            }
        }
    }

    // Set the beeper volume
    launch {
        preferences.audioConfig.collect {
            beeper.setVolume(it.ecg.volume.oscAmplitude)
        }
    }

    // Play a beep sound when receiving a beep event
    module.getBeepStream()
        .filter { isEcgSoundActive().value }
        .collect {
            // Frequency is read at each beep, so preference changes apply to the next beep.
            beeper.beep(preferences.audioConfig.value.ecg.frequency.value)
        }
}
