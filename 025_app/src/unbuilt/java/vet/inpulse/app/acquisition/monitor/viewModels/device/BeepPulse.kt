/*
 * Drives pulse beeping. It starts two child coroutines, pairs each beep with the current
 * pulse-sound toggle, and passes only the pairs where sound is on to a collector built from the
 * beeper and frequency.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import vet.inpulse.app.beeper.Beeper
import vet.inpulse.core.acquisition.modules.PulseBeepAcquisitionControllerModule

internal suspend fun CoroutineScope.beepPulse(
    module: PulseBeepAcquisitionControllerModule,
    viewModel: MonitorAcquisitionDeviceViewModel,
    beeper: Beeper,
    frequency: AtomicRef<Double>,
) {
    // These launched jobs run alongside the collect below, which suspends this function until
    // collection ends.
    launch { beepPulseFirst(viewModel, beeper) }
    launch { beepPulseSecond(viewModel, beeper) }
    // combine emits whenever either flow emits, using the latest value of each, so turning sound
    // on can re-deliver the last beep.
    combine(module.beepStream, viewModel.isPulseBeepSoundActive, beepPulseCombiner)
        .filter { (_, isSoundActive) -> isSoundActive }
        .collect(beepPulseCollector(beeper, frequency))
}
