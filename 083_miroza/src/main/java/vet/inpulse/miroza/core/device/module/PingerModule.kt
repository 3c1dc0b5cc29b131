/*
 * Exposes a count of unanswered pings as a StateFlow.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.StateFlow

interface PingerModule : InitializableDeviceModule {
    val unansweredPings: StateFlow<Int>
}
