/*
 * Runs a block on a report request's record info as its V1 variant and returns the block's result.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal fun <T> IncloudTelemedicineReportRequestDTO.ecgRecordInfo(
    op: EcgRecordInfoDTO.V1.() -> T
) : T =
    when(val info = ecgRecordInfo) {
        is EcgRecordInfoDTO.V1 -> info.op()
    }
