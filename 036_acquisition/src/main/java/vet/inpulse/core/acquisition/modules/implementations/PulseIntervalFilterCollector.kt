/*
 * Wraps a collector and forwards each value downstream only if the species accepts it as a pulse
 * interval.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.isPulseIntervalOk
import vet.inpulse.core.models.model.KnownSpecies

class PulseIntervalFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val species: KnownSpecies
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a Number throws a ClassCastException, and any decimal part is
        // truncated before the check.
        val interval = (value as Number).toLong()
        if (species.isPulseIntervalOk(interval)) downstream.emit(value)
    }
}
