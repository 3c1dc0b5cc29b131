/*
 * Toggles the NIBP procedure on each button press, reading the module's current online state to
 * choose between starting and cancelling.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.miroza.core.device.data.ButtonPress

internal class ButtonPressCollector(
    private val module: NibpAcquisitionControllerModuleImpl
) : FlowCollector<ButtonPress> {
    override suspend fun emit(value: ButtonPress) {
        // Any state other than IDLE leads to cancellation.
        if (module.nibpOnlineStateStream.value == NibpState.IDLE) {
            module.requestNibpProcedure()
        } else {
            module.cancelNibpProcedure()
        }
    }
}
