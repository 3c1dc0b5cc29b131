/*
 * Wraps a downstream collector and forwards only values that pass the species-specific pulse
 * interval check, silently dropping the rest.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.isPulseIntervalOk
import vet.inpulse.core.models.model.KnownSpecies

class PulseIntervalFilterCollector<T: Number>(
    private val collector: FlowCollector<T>,
    private val species: KnownSpecies
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Truncates fractional input, so 812.9 is checked as 812, but the original value is what
        // gets forwarded.
        val interval = value.toLong()

        if (isPulseIntervalOk(species, interval)) {
            collector.emit(value)
        }
    }
}
