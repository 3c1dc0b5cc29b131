/*
 * Keeps at most one error per I/O interface in a state flow, and every change swaps in a whole new
 * map so collectors see consistent snapshots.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.io.IOOperator

class DeviceLocatorErrorHandlerImpl : DeviceLocatorErrorHandler {
    override val errors = MutableStateFlow<Map<IOOperator.Interface, Throwable>>(mapOf())

    override fun addInterfaceError(ioInterface: IOOperator.Interface, error: Throwable) {
        // A second error for the same interface replaces the first.
        errors.update { it + (ioInterface to error) }
    }

    override fun removeInterfaceError(ioInterface: IOOperator.Interface) {
        // Removing an absent interface yields an equal map, so collectors are not notified.
        errors.update { it - ioInterface }
    }

    override fun clearInterfacesErrors() {
        errors.update { mapOf() }
    }
}
