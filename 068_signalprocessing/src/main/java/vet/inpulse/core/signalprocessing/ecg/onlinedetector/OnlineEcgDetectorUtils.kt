/*
 * Runs an R-only detection on a signal and turns each detected beat that has an R marker into its
 * sample index paired with that sample's amplitude; a SigprocException from the detector is logged
 * as a warning and yields an empty list instead of propagating.
 */
package vet.inpulse.core.signalprocessing.ecg.onlinedetector

import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.sigproc.detector.ComplexDetector
import vet.inpulse.sigproc.detector.exceptions.SigprocException
import vet.inpulse.sigproc.ecg.MarkerType

private val logger = coreLogModule.getLogger("OnlineEcgDetector")

fun ComplexDetector.detectPeaksOfR(
    data: FloatArray,
    relativeIndex: Int = 0,
): List<IndexedValue<Double>> {
    val markers = setOf(MarkerType.R)
    return try {
        detect(data, markers, relativeIndex).mapNotNull {
            val rIndex = it.markers[MarkerType.R]?.sampleIndex
            if (rIndex != null) {
                IndexedValue(rIndex, data[rIndex].toDouble())
            } else {
                null
            }
        }
    } catch (ex: SigprocException) {
        logger.w { "Error while detecting R peaks: ${ex.message}" }
        emptyList()
    }
}
