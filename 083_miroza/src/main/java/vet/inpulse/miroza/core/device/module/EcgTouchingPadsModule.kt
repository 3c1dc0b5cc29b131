/*
 * Contract for a module that turns the ECG touching pads on or off.
 */
package vet.inpulse.miroza.core.device.module

interface EcgTouchingPadsModule : DeviceModule {
    suspend fun setPadsActive(active: Boolean): Result<Boolean>
}
