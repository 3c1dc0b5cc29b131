/*
 * Copies each CO2Status sample into four module state flags, overwriting earlier values so the
 * flags reflect the latest status received.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.protocol.capno.CO2Status
import vet.inpulse.miroza.core.protocol.capno.CalibrationStatus

/**
 * 更新 CO2 状态
 *
 * 收集 [CO2Status] 样本，并更新模块的状态标志
 */
internal class CapnoStatusCollector(
    private val module: CapnoModuleImpl,
) : FlowCollector<CO2Status> {
    override suspend fun emit(value: CO2Status) { with(module) {
        capnoIsWarmingUp.value           = value.reverseWarmingUp
        // True only for ZeroInProgress; every other calibration status clears the flag.
        capnoIsZeroing.value             = value.calibrationStatus == CalibrationStatus.ZeroInProgress

        capnoBreathsDetected.value       = value.reverseBreathsDetected
        capnoNoBreathsDetected.value     = value.reverseNoBreathsDetected
    } }
}
