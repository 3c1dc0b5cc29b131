/*
 * Extracts the record start value from version-one ECG record info as a plain one-argument
 * function.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal object ExamDateTimeSelector : Function1<EcgRecordInfoDTO.V1, Long> {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Long = ecgRecordInfo.recordStart
}
