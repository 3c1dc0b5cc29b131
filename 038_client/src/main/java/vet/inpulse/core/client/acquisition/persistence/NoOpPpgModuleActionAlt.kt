/*
 * Has the same signature and the same empty behavior as NoOpPpgModuleAction: it ignores both
 * arguments and returns Unit.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.Unit
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.signalstore.SignalStore

internal class NoOpPpgModuleActionAlt {
    suspend operator fun invoke(store: SignalStore?, module: PpgAcquisitionControllerModule) = Unit
}
