/*
 * Accepts a nullable signal store and an ECG module, does nothing with either, and returns Unit.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.Unit
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.signalstore.SignalStore

internal class NoOpEcgModuleAction {
    suspend operator fun invoke(store: SignalStore?, module: EcgAcquisitionControllerModule) = Unit
}
