/*
 * Contract for sample-by-sample detection: each call reports whether that sample is a peak.
 */
package vet.inpulse.core.signalprocessing.ecg.onlinedetector

interface IOnlineEcgDetector {
    fun addSample(sampleIn: Float): Boolean
}
