/*
 * Returns the patient birthdate Long from version-one ECG record info, with no conversion applied
 * here.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object PatientBirthdateSelector: Function1<EcgRecordInfoDTO.V1, Long> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Long = ecgRecordInfo.patientBirthdate
}
