package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import vet.inpulse.core.models.model.Record
import vet.inpulse.signalstore.SignalStore

/**
 * Small helper which queries total recorded ECG time for the associated [Record].
 */
internal class EcgRecordedTimeQuery(private val record: Record) {
    /**
     * Query the SignalStore for total recorded ECG time for [record].
     */
    suspend operator fun invoke(store: SignalStore): Duration =
        store.totalEcgRecordedTime(record.id.toString())
}
