/*
 * Contract for a module that can switch the device into bootloader mode.
 */
package vet.inpulse.miroza.core.device.module

interface BootloaderModule : DeviceModule {
    suspend fun goToBootloaderMode(): Result<Boolean>
}
