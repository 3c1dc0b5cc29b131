/*
 * Empties every chart buffer each time a sample gap is emitted. The gap value is never read, so
 * any emission clears all buffers.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.miroza.core.util.AcquisitionSampleGap

internal class ChartResetCollector(
    private val chartBuffers: List<CircularFloatArray>,
) : FlowCollector<AcquisitionSampleGap> {

    override suspend fun emit(value: AcquisitionSampleGap) {
        chartBuffers.forEach(CircularFloatArray::reset)
    }
}
