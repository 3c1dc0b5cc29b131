package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeepSource

/**
 * Filters beep events by sound activation state and snooze state.
 * Only emits events when sound is enabled and not snoozed.
 */
class BeepSoundActiveFilter(
    private val downstream: FlowCollector<Triple<BeepSource, Boolean, Boolean>>
) : FlowCollector<Triple<BeepSource, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<BeepSource, Boolean, Boolean>) {
        val (_, isEnabled, isSnoozed) = value
        // Dropping events here means a beep missed while muted or snoozed is never replayed later.
        if (!isEnabled || isSnoozed) {
            return
        }

        downstream.emit(value)
    }
}
