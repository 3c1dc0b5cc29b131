/*
 * Starts one beep per emitted pair, using whatever frequency is stored in the shared reference at
 * that moment.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.beeper.Beeper
import vet.inpulse.core.acquisition.modules.BeepSource

internal class BeepStartCollector(
    private val beeper: Beeper,
    private val frequency: AtomicRef<Double>,
) : FlowCollector<Pair<BeepSource, Boolean>> {
    override suspend fun emit(value: Pair<BeepSource, Boolean>) {
        // The pair's contents are not read here.
        beeper.beep(frequency.value)
    }
}
