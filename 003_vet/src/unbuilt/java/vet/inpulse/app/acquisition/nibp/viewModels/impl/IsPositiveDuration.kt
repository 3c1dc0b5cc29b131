/*
 * True only for durations above zero; zero and negative durations give false.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.Duration

private suspend fun isPositiveDuration(
    duration: Duration
) = duration.isPositive()
