package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgDiagnosis

/**
 * PpgDiagnosisMessage carries a PPG diagnosis.
 */
data class PpgDiagnosisMessage(
    val diagnosis: PpgDiagnosis,
) : Message(
    type = MessageType.PpgDiagnosis,
)
