package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Interface for managing device location errors.
 */
interface DeviceLocatorErrorHandler {
    /**
     * A flow of errors related to the device locator services.
     */
    val errors: StateFlow<Map<IOOperator.Interface, Throwable>>

    /**
     * Add an error to the flow of errors.
     */
    fun addInterfaceError(ioInterface: IOOperator.Interface, error: Throwable)

    /**
     * Remove an error from the flow of errors.
     */
    fun removeInterfaceError(ioInterface: IOOperator.Interface)

    /**
     * Clear all errors from the flow.
     */
    fun clearInterfacesErrors()
}
