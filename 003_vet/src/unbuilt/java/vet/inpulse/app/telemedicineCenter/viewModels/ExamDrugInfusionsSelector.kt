/*
 * Returns the drugs field of version-one ECG record info unchanged, as a stateless singleton
 * function.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object ExamDrugInfusionsSelector : Function1<EcgRecordInfoDTO.V1, String> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String = ecgRecordInfo.drugs
}
