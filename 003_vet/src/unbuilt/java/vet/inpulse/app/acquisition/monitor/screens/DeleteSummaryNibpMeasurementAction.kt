/*
 * Callback taking a measurement Uuid and calling deleteNibpMeasurement, the same view-model method
 * the non-summary delete action uses.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class DeleteSummaryNibpMeasurementAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<Uuid, Unit> {
    override fun invoke(id: Uuid) {
        viewModel.deleteNibpMeasurement(id)
    }
}
