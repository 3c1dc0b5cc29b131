/*
 * Contract for an initializable module that exposes button presses as a Flow.
 */
package vet.inpulse.miroza.core.device.module

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.data.ButtonPress

interface ButtonHandlerModule : InitializableDeviceModule {
    fun buttonEvents(): Flow<ButtonPress>
}
