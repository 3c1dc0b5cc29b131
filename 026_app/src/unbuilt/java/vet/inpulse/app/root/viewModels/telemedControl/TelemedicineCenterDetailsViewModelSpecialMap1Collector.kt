package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInTelemedicineCenter

class TelemedicineCenterDetailsViewModelSpecialMap1Collector<T>(val collector: FlowCollector<Boolean>,val viewModel: TelemedicineCenterDetailsViewModel) : FlowCollector<T> {
    // Emits whether the signed-in user has at least admin role in this center
    override suspend fun emit(value: T) {
        // Emits false when authentication is not valid, the center is absent from the user's list,
        // or its role is below admin; the center id is compared as a string.
        collector.emit((value as? Authentication.Valid)?.telemedicineCenters?.firstOrNull { it.id == viewModel.centerId.toString() }?.role?.atLeast(RoleInTelemedicineCenter.ADMIN) ?: false)
    }

}
