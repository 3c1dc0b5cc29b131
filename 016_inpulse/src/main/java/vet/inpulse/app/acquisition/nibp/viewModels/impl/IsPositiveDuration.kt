/*
 * Suspending predicate that is true only for durations strictly above zero.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration

internal class IsPositiveDuration : suspend (Duration) -> Boolean {
    override suspend fun invoke(duration: Duration): Boolean = duration.isPositive()

}
