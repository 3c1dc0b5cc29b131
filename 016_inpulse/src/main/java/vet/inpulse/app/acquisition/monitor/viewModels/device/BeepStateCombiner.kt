package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * Combines beep source, sound activation state, and snooze state.
 * Outputs (BeepSource, isSoundActive, isSnoozed) tuple.
 */
class BeepStateCombiner {
    /**
     * Only bundles values, so it can serve as a transform for combining the three flows.
     */
    suspend operator fun invoke(
        beepSource: BeepSource,
        isEnabled: Boolean,
        isSnoozed: Boolean
    ): Triple<BeepSource, Boolean, Boolean> =
        Triple(beepSource, isEnabled, isSnoozed)
}
