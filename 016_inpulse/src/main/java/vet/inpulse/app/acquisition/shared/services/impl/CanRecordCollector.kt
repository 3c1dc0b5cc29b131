/*
 * Turns each (pads active, sampling rate) pair into the owner's canRecord flag, and logs the
 * inputs and the result at verbose level on every emission.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.ranges.ClosedFloatingPointRange

internal class CanRecordCollector(
    private val owner: RecordAcquisitionHandlerImpl,
    private val range: ClosedFloatingPointRange<Double>,
    private val nominal: Float,
) : FlowCollector<Pair<Boolean, Float>> {

    override suspend fun emit(value: Pair<Boolean, Float>) {
        val (padsActive, currentSamplingRate) = value
        owner.canRecord.update {
            // Active pads always block recording. Otherwise the rate must fall inside the range:
            // for a nominal 500, a rate of 510 passes the range 487.5..512.5.
            val canRecord = if (padsActive) false else range.contains(currentSamplingRate.toDouble())
            owner.logger.v {
                "nominal: $nominal, padsActive: $padsActive, currentSamplingRate: $currentSamplingRate -> canRecord: $canRecord"
            }
            canRecord
        }
    }
}
