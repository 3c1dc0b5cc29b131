/*
 * Merges ECG and PPG beep signals, records each source in the shared beepState, optionally sounds
 * the beeper for each signal, and emits to onBeep once the combined condition holds, then resets
 * the flags.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

internal suspend fun PulseBeepAcquisitionControllerModuleImpl.collectBeeps(
    ecgBeepStream: Flow<Unit>,
    ppgBeepStream: Flow<Unit>
) {
    merge(
        ecgBeepStream.map { EcgBeep },
        ppgBeepStream.map { PpgBeep }
    )
        .onEach { beep ->
            if (beep is EcgBeep)
                beepState.ecg = true
            else if (beep is PpgBeep)
                beepState.ppg = true

            // The beeper sounds for every source signal before the filter runs, so with setOrCond
            // false one emitted beep can follow two sounds.
            if (beepEnabled)
                beeper.beep()
        }
        // Pass when either source beeped in OR mode, or both beeped otherwise
        .filter { _ ->
            beepState.setOrCond && (beepState.ecg || beepState.ppg) ||
                    beepState.ecg && beepState.ppg
        }
        .collect { beep ->
            beepState = beepState.reset()
            onBeep.emit(beep)
        }
}
