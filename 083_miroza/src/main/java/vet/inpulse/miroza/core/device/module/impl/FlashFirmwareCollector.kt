package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import vet.inpulse.miroza.core.device.firmware.OtaStatus

/**
 * Flow collector that forwards status and sets error flag.
 *
 * This is the inner collector for the upstream flow in flashFirmwareOta.
 * It forwards all status updates and sets the error flag when an error occurs.
 *
 * @param downstream The downstream flow collector
 * @param errorFlag Reference to mutable boolean for tracking errors
 */
internal class FlashFirmwareCollector(
    private val downstream: FlowCollector<OtaStatus>,
    private val errorFlag: Ref.BooleanRef
) : FlowCollector<OtaStatus> {
    /**
     * The status goes downstream before the flag is set, so a collector reacting to the error
     * still sees the flag unset while it handles it. Only OtaError sets the flag, and nothing here
     * ever clears it.
     */
    override suspend fun emit(status: OtaStatus) {
        downstream.emit(status)
        if (status is OtaStatus.OtaError) {
            errorFlag.element = true
        }
    }
}
