/*
 * Sends a list of RgbLedCmd commands in one suspend call.
 */
package vet.inpulse.miroza.core.device.module

import vet.inpulse.miroza.core.util.RgbLedCmd

interface RgbLedModule : DeviceModule {
    suspend fun rgbLedExecuteCommands(commands: List<RgbLedCmd>): Result<Boolean>
}
