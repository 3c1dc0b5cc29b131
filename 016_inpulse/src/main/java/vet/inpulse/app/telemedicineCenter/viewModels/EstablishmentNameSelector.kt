/*
 * Function object that returns the nullable establishment name stored on an ECG record DTO,
 * unchanged.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private object EstablishmentNameSelector : (EcgRecordInfoDTO.V1) -> String? {
    override fun invoke(ecgRecordInfo: EcgRecordInfoDTO.V1): String? {
        return ecgRecordInfo.establishmentName
    }
}
