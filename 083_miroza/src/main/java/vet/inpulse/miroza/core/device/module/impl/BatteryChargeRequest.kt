/*
 * Sends one battery charge query through the module's interactor and returns the typed reply as a
 * Result.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.GetBatteryCharge

internal class BatteryChargeRequest(private val module: InCardioBatteryModuleImpl) {
    suspend operator fun invoke(): Result<BatteryCharge> {
        // The check accepts only a BatteryCharge reply, and a failed Result skips the cast in map.
        return module.interactor.sendAndWaitForResponse(
            GetBatteryCharge,
            { it is BatteryCharge },
            1,
            1000,
        ).map { it.message as BatteryCharge }
    }
}
