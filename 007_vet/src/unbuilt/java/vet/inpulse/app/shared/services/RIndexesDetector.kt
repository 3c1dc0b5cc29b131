/*
 * Finds R-peak sample indices in an ECG signal by calibrating a detector on the same signal, then
 * detecting on it.
 */
package vet.inpulse.app.shared.services

import vet.inpulse.sigproc.ecg.ComplexDetector
import vet.inpulse.sigproc.ecg.MarkerType
import vet.inpulse.sigproc.ecg.Species

/**
 * R-indexes detector for [FloatArray] ecg signal.
 */
fun FloatArray.calculateRIndexes(species: Species, samplingRate: Int): List<Int> =
    ComplexDetector(species, samplingRate).use { detector ->
        detector.calibrate(this)
        // Complexes without an R marker are dropped, so the list can be shorter than the number of
        // detected complexes.
        detector.detect(this, setOf(MarkerType.R), 0).mapNotNull { it.markers[MarkerType.R] }
    }
