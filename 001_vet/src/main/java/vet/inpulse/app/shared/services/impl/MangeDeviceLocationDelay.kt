/*
 * Holds a private suspending pause of 100 milliseconds that uses kotlinx.coroutines delay.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun mangeDeviceLocationDelay() = delay(100.milliseconds)
