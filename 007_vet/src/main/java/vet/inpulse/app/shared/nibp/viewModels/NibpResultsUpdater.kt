/*
 * Recomputes the owner's systolic, mean and diastolic result flows from a measurement map. It
 * collects the summary blood pressures of every entry, reduces each component list with
 * toResultOrNull, and writes the outcome into the matching owner flow.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.core.models.utils.toResultOrNull

internal class NibpResultsUpdater(
    private val owner: NibpAllChartsImpl,
) {

    fun update(measurementsMap: PersistentMap<Uuid, NibpMeasurementChartData>) {
        // Collected once, so all three results are derived from the same snapshot of values.
        val bloodPressures = measurementsMap.values.map { it.summary.bloodPressures }

        // The three flows are set one after another, so a collector can briefly see the new
        // systolic value beside old mean and diastolic values.
        owner.systolicResult.update {
            bloodPressures.map { it.systolic }.toResultOrNull()
        }

        owner.meanResult.update {
            bloodPressures.map { it.mean }.toResultOrNull()
        }

        owner.diastolicResult.update {
            bloodPressures.map { it.diastolic }.toResultOrNull()
        }
    }

}
