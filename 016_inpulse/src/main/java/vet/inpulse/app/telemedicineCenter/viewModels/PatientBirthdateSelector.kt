/*
 * Function object that returns the nullable patient birthdate Long stored on an ECG record DTO.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private object PatientBirthdateSelector : (EcgRecordInfoDTO.V1) -> Long? {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Long? {
        return ecgRecordInfo.patientBirthdate
    }
}
