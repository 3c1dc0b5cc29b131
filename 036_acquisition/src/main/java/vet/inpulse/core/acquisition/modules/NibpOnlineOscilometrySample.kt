/*
 * Bundles one oscillometry reading with its blood pressure value and NibpStatus.
 */
package vet.inpulse.core.acquisition.modules

import vet.inpulse.miroza.core.device.data.NibpStatus

data class NibpOnlineOscilometrySample(
    val oscillometry: Float,
    val bloodPressure: Float,
    val status: NibpStatus
)
