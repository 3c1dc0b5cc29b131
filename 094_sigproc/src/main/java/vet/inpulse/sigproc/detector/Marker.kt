/*
 * Pairs a marker type with the sample index it was placed at.
 */
package vet.inpulse.sigproc.detector

import vet.inpulse.sigproc.ecg.MarkerType

data class Marker(
    val type: MarkerType,
    val sampleIndex: Int,
)
