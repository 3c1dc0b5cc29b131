package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.signalstore.SignalStore

/**
 * Kept so capno BP scans have a persistence hook like other modules.
 */
internal class CapnoBpScanPersistence {
    /**
     * Intentionally a no-op: returns at once without touching the store or the module stream.
     */
    suspend operator fun invoke(store: SignalStore, module: CapnoAcquisitionControllerModule) {
        // Nothing is persisted for capno BP scans.
    }
}
