package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.filterIsInstance
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.signalstore.SignalStore

/**
 * Helper persistence component responsible for consuming the NIBP result stream and
 * delegating persistence of results to [NibpRecordCollector].
 */
internal class NibpResultPersistence(private val record: NibpRecord, private val persistence: SignalStoreAcquisitionPersistence) {

    /**
     * Collects the NIBP stream filtered for [NibpRecord] instances and forwards
     * them to [NibpRecordCollector] for persistence.
     */
    suspend operator fun invoke(store: SignalStore?, module: NibpAcquisitionControllerModule) {
        // Suspends until the result stream completes; the stream may also carry values that are
        // not NibpRecord, and those are dropped. A single collector instance receives every record
        // for this store and module.
        module.nibpResultStream
            .filterIsInstance<NibpRecord>()
            .collect(NibpRecordCollector(store, record, module, persistence))
    }
}
