/*
 * Starts the module's stream one second after each connected state is collected, and ignores
 * disconnected states.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.data.CapnoConnectionState

internal class ConnectionStateCollector(
    private val module: CapnoAcquisitionControllerModuleImpl
) : FlowCollector<CapnoConnectionState> {
    override suspend fun emit(value: CapnoConnectionState) {
        if (value.isConnected) {
            // Wait 1 sec before starting the stream
            delay(1_000)
            // Each connected value triggers its own start, so repeated connected values call
            // startStream again.
            module.startStream()
        }
    }
}
