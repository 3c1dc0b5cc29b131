/*
 * Forwards each sample gap it collects straight into the module's gapDetected flow, suspending for
 * as long as that emit suspends.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.util.AcquisitionSampleGap

internal class GapCollector(
    private val module: PpgAcquisitionControllerModuleImpl
) : FlowCollector<AcquisitionSampleGap> {

    override suspend fun emit(deltaIds: AcquisitionSampleGap) {
        module.gapDetected.emit(deltaIds)
    }

}
