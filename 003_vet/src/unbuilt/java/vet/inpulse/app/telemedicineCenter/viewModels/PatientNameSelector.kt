/*
 * Returns the patient name string from version-one ECG record info as a singleton function.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object PatientNameSelector: Function1<EcgRecordInfoDTO.V1, String> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String = ecgRecordInfo.patientName
}
