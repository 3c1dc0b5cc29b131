/*
 * Turns the patient gender stored in ECG record info into a Gender through Gender.parse.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.Gender

internal object PatientGenderSelector: Function1<EcgRecordInfoDTO.V1, Gender?> {
    /**
     * A null result from parse is returned unchanged.
     */
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Gender? =
        Gender.parse(ecgRecordInfo.patientGender)
}
