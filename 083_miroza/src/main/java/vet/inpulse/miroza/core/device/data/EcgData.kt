/*
 * Groups one ECG sample's lead values, lead-off flags, id and timestamp.
 */
package vet.inpulse.miroza.core.device.data

import vet.inpulse.shared.models.EcgLeadData

data class EcgData(
    val sampleId: Int,
    val leads: EcgLeadData,
    val leadOffs: EcgLeadOff,
    val timestamp: Long
)
