/*
 * Accepts a nullable signal store and a PPG module, does nothing with either, and returns Unit.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.Unit
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.signalstore.SignalStore

internal class NoOpPpgModuleAction {
    suspend operator fun invoke(store: SignalStore?, module: PpgAcquisitionControllerModule) = Unit
}
