/*
 * Holds one complex's markers as a map from MarkerType to Int, so each marker type appears at most
 * once.
 */
package vet.inpulse.sigproc.ecg

data class EcgComplex(
    val markers: Map<MarkerType, Int>
)
