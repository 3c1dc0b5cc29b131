/*
 * Queries the battery temperature through the module's interactor and returns
 * Result<BatteryTemperature>, in the same way as the charge and duration requests.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.BatteryTemperature
import vet.inpulse.miroza.core.protocol.message.GetBatteryTemperature

internal class BatteryTemperatureRequest(private val module: InCardioBatteryModuleImpl) {
    /**
     * As an operator, invoke lets callers run the request as request(), and the check fails for
     * any message that is not a BatteryTemperature.
     */
    suspend operator fun invoke(): Result<BatteryTemperature> {
        return module.interactor.sendAndWaitForResponse(
            GetBatteryTemperature,
            { it is BatteryTemperature },
            1,
            1000,
        ).map { it.message as BatteryTemperature }
    }
}
