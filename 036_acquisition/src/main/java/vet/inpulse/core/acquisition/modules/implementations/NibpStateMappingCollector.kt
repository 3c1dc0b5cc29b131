/*
 * Collapses each detailed device NIBP status into one of four NibpState values and forwards it to
 * the wrapped collector, one state per sample.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.miroza.core.device.data.NibpStatus

// Maps each device NIBP status to the coarser NibpState
internal class NibpStateMappingCollector(
    private val downstream: FlowCollector<NibpState>,
) : FlowCollector<NibpData> {
    override suspend fun emit(value: NibpData) {
        val sample = value
        // With no else branch, adding a NibpStatus constant requires a branch here; PEAK counts as
        // inflating and FINISHING as controlling.
        val state = when (sample.status) {
            NibpStatus.NONE,
            NibpStatus.IDLE,
            -> NibpState.IDLE
            NibpStatus.INFLATING,
            NibpStatus.PEAK,
            -> NibpState.INFLATING
            NibpStatus.CONTROLLING,
            NibpStatus.FINISHING,
            -> NibpState.CONTROLLING
            NibpStatus.ADJUSTING_CALIBRATION_OFFSET,
            NibpStatus.CALIBRATING,
            NibpStatus.SETTING_PRESSURE,
            -> NibpState.CALIBRATING
        }
        // States are forwarded even when unchanged, so repeated samples give repeated states
        // downstream.
        downstream.emit(state)
    }
}
