/*
 * Turns the view model into a callback taking a measurement Uuid and forwarding it unchanged to
 * deleteNibpMeasurement on every call.
 */
package vet.inpulse.app.acquisition.monitor.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class DeleteNibpMeasurementAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<Uuid, Unit> {
    override fun invoke(id: Uuid) {
        viewModel.deleteNibpMeasurement(id)
    }
}
