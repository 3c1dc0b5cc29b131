package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * Pairs the device-level [BeepSource] with the pulse beep sound-active flag.
 */
internal object BeepSourceWithActive {
    /**
     * Suspending so it can serve as a flow combine transform; it only pairs the values.
     */
    suspend operator fun invoke(
        beep: BeepSource,
        isSoundActive: Boolean,
    ): Pair<BeepSource, Boolean> = beep to isSoundActive
}
