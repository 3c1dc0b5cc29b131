package vet.inpulse.miroza.core.util

/**
 * Data class to represent a gap in the acquisition sample ID
 *
 * @param lastSampleId the sample ID received right after the gap
 * @param numSamplesLost the number of sample IDs missing before it
 */
data class AcquisitionSampleGap(
    val lastSampleId: Int,
    val numSamplesLost: Int,
)
