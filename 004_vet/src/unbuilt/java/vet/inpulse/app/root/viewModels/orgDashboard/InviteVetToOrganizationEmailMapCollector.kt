package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.EmailValidator

// Emits true when the entered email is not blank but is not a valid address.
class InviteVetToOrganizationEmailMapCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Boolean>
) : FlowCollector<T> {
    /**
     * The cast is unchecked at compile time, so any non-String upstream value throws
     * ClassCastException here rather than emitting false.
     */
    override suspend fun emit(value: T) {
        val it = value as String
        // A blank field yields false, so no error shows before the user types.
        val b = it.isNotBlank() && !EmailValidator.isValidEmail(it)
        thisUnsafeFlow.emit(b)
    }
}
