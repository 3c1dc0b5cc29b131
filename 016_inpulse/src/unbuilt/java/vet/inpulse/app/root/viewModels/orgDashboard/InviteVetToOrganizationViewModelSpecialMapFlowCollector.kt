package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.EmailValidator

// Emits true when the typed e-mail is non-blank but not a valid address.
class InviteVetToOrganizationViewModelSpecialMapFlowCollector(
    val downstream: FlowCollector<Boolean>,
) : FlowCollector<String> {
    /**
     * Blank text is reported as not invalid, so an empty field shows no error before typing.
     */
    override suspend fun emit(value: String) {
        val it = value
        downstream.emit(it.isNotBlank() && !EmailValidator.isValidEmail(it))
    }
}
