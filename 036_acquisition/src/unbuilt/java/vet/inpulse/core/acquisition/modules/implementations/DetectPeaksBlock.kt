/*
 * Runs a streaming R-peak detector over one selected lead of processed ECG samples, sets each
 * sample's peakFound and re-emits it downstream. The lead index is shared atomically, so when
 * another party changes it the detector is reset mid-stream. A consecutive lead-off counter and
 * the controller's no-peak-for-too-long check gate the result: if either trips, peakFound becomes
 * null instead of true or false.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlin.jvm.internal.Ref
import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.toPatientFromEcgDetector
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.OnlineEcgDetector

private suspend fun FlowCollector<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>.detectPeaksBlock(
    species: KnownSpecies,
    fs: Float,
    leadIndex: AtomicInt,
    thisDetectPeaks: Flow<EcgAcquisitionControllerModuleImpl.ProcessedEcgData>,
    controller: EcgAcquisitionControllerModuleImpl,
    limitNoPeakTimeInSamples: Int,
    hasPrint: Ref.BooleanRef,
    leadOffThreshold: Int,
) {
    val rrDetector = OnlineEcgDetector(species.toPatientFromEcgDetector(), fs.toInt())
    // Stays null until the first detected peak and is passed as-is to the no-peak check.
    var lastPeakId: Int? = null
    var leadOffCounter = 0

    var lastLeadIndex = leadIndex.value

    thisDetectPeaks.collect {
        if (lastLeadIndex != leadIndex.value) { // Reset the detector when the lead index changes
            controller.logger.i { "changing lead index from $lastLeadIndex to ${leadIndex.value}. Resetting the rrDetector" }
            rrDetector.reset()
            lastLeadIndex = leadIndex.value
        }

        // handle lead off conditions to avoid adding peaks when the lead is off
        if (controller.isDetectorLeadOff(it.leadOff)) {
            // Counts consecutive lead-off samples, and any lead-on sample resets it to zero.
            leadOffCounter++
        } else {
            leadOffCounter = 0
        }

        val peakFound = rrDetector.addSample(it.filteredData[leadIndex.value])
        if (peakFound) {
            lastPeakId = it.sampleId
        }

        it.peakFound =
            if (controller.noPeakDetectedForTooLong(
                    limitNoPeakTimeInSamples,
                    hasPrint,
                    it.sampleId,
                    lastPeakId,
                ) ||
                leadOffForTooLong(leadOffCounter, leadOffThreshold, controller)
            ) {
                null
            } else {
                peakFound
            }

        emit(it)
    }
}

/**
 * True once the counter reaches the threshold. For example, a threshold of 500 makes the 500th
 * consecutive lead-off sample the first one nulled, and each such sample logs a trace message.
 */
private fun leadOffForTooLong(leadOffCounter: Int, leadOffThreshold: Int, controller: EcgAcquisitionControllerModuleImpl): Boolean {
    return (leadOffCounter >= leadOffThreshold).also {
        if (it) controller.logger.t { "Lead off detected for more than $leadOffThreshold samples" }
    }
}
