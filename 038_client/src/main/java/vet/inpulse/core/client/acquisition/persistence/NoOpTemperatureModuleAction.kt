/*
 * Accepts a nullable signal store and a temperature module, ignores both, and returns Unit; the
 * annotation only silences unused-parameter warnings.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.Unit
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.signalstore.SignalStore

internal class NoOpTemperatureModuleAction {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(store: SignalStore?, module: TemperatureAcquisitionControllerModule) = Unit
}
