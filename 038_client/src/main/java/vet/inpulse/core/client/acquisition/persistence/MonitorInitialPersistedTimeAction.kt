package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import vet.inpulse.signalstore.SignalStore

/**
 * Time already persisted for the record: the span between its first and last saved timestamps,
 * or zero when nothing has been saved yet.
 */
internal class MonitorInitialPersistedTimeAction(
    private val recordId: Uuid,
) {
    suspend operator fun invoke(store: SignalStore): Duration {
        val range = store.loadFirstAndLastSavedTimestamps(recordId.toString())
        // A null range means nothing is saved yet; for example, timestamps 1000 and 61000 give 60
        // seconds.
        return if (range != null) {
            (range.last - range.first).toDuration(DurationUnit.MILLISECONDS)
        } else {
            Duration.ZERO
        }
    }
}
