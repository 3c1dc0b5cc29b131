/*
 * Reads the comments text of version-one ECG record info, exposed as a singleton one-argument
 * function.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object ExamCommentsSelector: Function1<EcgRecordInfoDTO.V1, String> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String = ecgRecordInfo.comments
}
