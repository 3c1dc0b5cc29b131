/*
 * Bundles seven Float measures and two DFAResult values into one immutable, serializable value.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this serializer, so DFAResult must be serializable too.
 */
@Serializable
data class HrvParameters(
    val sdnnInMs: Float,
    val meanInMs: Float,
    val rmssdInMs: Float,
    val apEn: Float,
    val cvi: Float,
    val csi: Float,
    val alpha1Dfa : DFAResult,
    val alpha2Dfa : DFAResult,
    val sympatheticPercentage: Float,
) {

}
