/*
 * Function object that returns the nullable patient weight, as a Float, stored on an ECG record
 * DTO.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private object PatientWeightSelector : (EcgRecordInfoDTO.V1) -> Float? {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Float? {
        return ecgRecordInfo.patientWeight
    }
}
