package vet.inpulse.miroza.core.device.module.impl


import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.RgbLedExecuteCmd
import vet.inpulse.miroza.core.util.RgbLedCmd

class RgbLedModuleImpl(
    private val interactor: Interactor
) : RgbLedModule {
    override suspend fun rgbLedExecuteCommands(commands: List<RgbLedCmd>): Result<Boolean> {
        // All commands travel in one RgbLedExecuteCmd, and the result comes straight from
        // sendAndCheckAckOrNack with no retries.
        return interactor.sendAndCheckAckOrNack(RgbLedExecuteCmd(commands), 0L)
    }

}
