/*
 * Returns the patient weight Float from version-one ECG record info, passed through without
 * rounding or conversion.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object PatientWeightSelector: Function1<EcgRecordInfoDTO.V1, Float> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Float = ecgRecordInfo.patientWeight
}
