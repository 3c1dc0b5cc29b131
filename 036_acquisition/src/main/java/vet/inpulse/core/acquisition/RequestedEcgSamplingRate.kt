/*
 * Describes the ECG sampling rate to request: either one rate held throughout, or a dynamic mode
 * that carries only its starting rate.
 */
package vet.inpulse.core.acquisition

import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate

sealed interface RequestedEcgSamplingRate {
    data class Fixed(val samplingRate: EcgSamplingRate): RequestedEcgSamplingRate
    data class Dynamic(val initialSamplingRate: EcgSamplingRate): RequestedEcgSamplingRate
}
