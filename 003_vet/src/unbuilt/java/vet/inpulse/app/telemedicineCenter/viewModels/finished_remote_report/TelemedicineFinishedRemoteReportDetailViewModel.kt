/*
 * Defines a view model that adds no members of its own to its base class.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import kotlin.uuid.Uuid
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportViewModel

/**
 * The Uuid given to the constructor is passed unchanged to the base class constructor.
 */
class TelemedicineFinishedRemoteReportDetailViewModel(
    incloudTelemedReportRequestDTOId: Uuid,
) : BaseTelemedicineRemoteReportViewModel(incloudTelemedReportRequestDTOId)
