/*
 * Function object that returns the nullable record start Long stored on an ECG record DTO,
 * unchanged.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private object RecordStartSelector : (EcgRecordInfoDTO.V1) -> Long? {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): Long? {
        return ecgRecordInfo.recordStart
    }
}
