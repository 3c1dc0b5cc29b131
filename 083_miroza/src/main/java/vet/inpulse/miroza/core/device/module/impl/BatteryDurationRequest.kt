/*
 * Sends one battery duration query through the owning module's interactor and suspends until the
 * call returns a Result.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.BatteryDuration
import vet.inpulse.miroza.core.protocol.message.GetBatteryDuration

internal class BatteryDurationRequest(private val module: InCardioBatteryModuleImpl) {
    suspend operator fun invoke(): Result<BatteryDuration> {
        // map runs only on success, so a failure from the interactor is returned unchanged and
        // never cast.
        return module.interactor.sendAndWaitForResponse(
            GetBatteryDuration,
            { it is BatteryDuration },
            1,
            1000,
        ).map { it.message as BatteryDuration }
    }
}
