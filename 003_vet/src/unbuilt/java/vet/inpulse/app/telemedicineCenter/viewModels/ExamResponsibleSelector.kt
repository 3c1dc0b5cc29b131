/*
 * Picks the responsible name out of version-one ECG record info; the object holds no state.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object ExamResponsibleSelector: Function1<EcgRecordInfoDTO.V1, String> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String = ecgRecordInfo.responsibleName
}
