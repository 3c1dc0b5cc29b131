/*
 * Sends a GoToBootloader message through the interactor and returns the result of its
 * send-and-check-acknowledgement call.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.GoToBootloader

internal class BootloaderModuleImpl(
    private val interactor: Interactor
) : BootloaderModule {

    override suspend fun goToBootloaderMode(): Result<Boolean> {
        return interactor.sendAndCheckAckOrNack(GoToBootloader)
    }

}
