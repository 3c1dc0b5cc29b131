/*
 * Suspending predicate over oscillometry samples, built with a fixed pressure threshold.
 */
package vet.inpulse.core.acquisition.modules.implementations

import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample

internal class BloodPressureAbovePredicate(private val pressure: Int) :
    suspend (NibpOnlineOscilometrySample) -> Boolean {
    override suspend fun invoke(sample: NibpOnlineOscilometrySample): Boolean {
        // Strictly greater, so a sample equal to the threshold returns false.
        return sample.bloodPressure > pressure
    }
}
