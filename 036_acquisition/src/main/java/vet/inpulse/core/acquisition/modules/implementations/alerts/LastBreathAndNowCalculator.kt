/*
 * Builds a LastBreathAndNow from the last breath update instant, which may be null, and the
 * current time taken from the injected clock each time it is invoked, as a suspend function
 * object.
 */
package vet.inpulse.core.acquisition.modules.implementations.alerts

import kotlin.time.Clock
import kotlin.time.ComparableTimeMark
import kotlin.time.Instant

private class LastBreathAndNowCalculator(
    private val clock: Clock
) : suspend (Instant?, ComparableTimeMark) -> AlertAcquisitionControllerModuleImpl.LastBreathAndNow {

    override suspend fun invoke(
        lastBreathUpdateInstant: Instant?,
        lastBreathUpdateMonotonicInstant: ComparableTimeMark
    ): AlertAcquisitionControllerModuleImpl.LastBreathAndNow =
        AlertAcquisitionControllerModuleImpl.LastBreathAndNow(lastBreathUpdateInstant, clock.now())
}
