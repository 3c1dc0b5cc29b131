package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInTelemedicineCenter

// Emits whether the authenticated user is at least an admin of the viewed telemedicine center.
class TelemedicineCenterDetailsViewModelMappedFlow(private val upstream: Flow<Authentication>,
private val model: TelemedicineCenterDetailsViewModel
) : Flow<Boolean> {
  public override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Non-valid authentication, or a valid user lacking this center, yields false.
    upstream.collect { auth ->
      val isAdmin = (auth as? Authentication.Valid)?.telemedicineCenters
          ?.firstOrNull { it.id == model.centerId.toString() }
          ?.role?.atLeast(RoleInTelemedicineCenter.ADMIN) ?: false
      // Emits once per upstream value, so repeated equal results are not filtered here.
      collector.emit(isAdmin)
    }
  }
}
