/*
 * Returns the establishment name from version-one ECG record info, as a stateless singleton
 * function object.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object ExamEstablishmentSelector : Function1<EcgRecordInfoDTO.V1, String> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String = ecgRecordInfo.establishmentName
}
