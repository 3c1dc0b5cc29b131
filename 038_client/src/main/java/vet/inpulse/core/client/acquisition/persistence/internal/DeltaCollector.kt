package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.shared.log.LoggerInterface
import kotlin.time.Duration

// Adds each received delta to the recorded time and logs the new total.
internal class DeltaCollector(
    private val recordedTime: MutableStateFlow<Duration>,
    private val logger: LoggerInterface,
) : FlowCollector<Duration> {

    override suspend fun emit(value: Duration) {
        // The read and the write happen as two steps, not one atomic update, so only one collector
        // should emit into the same recordedTime at a time.
        recordedTime.value += value
        logger.v { "[SAVE-FORWARD] updating displayTime ---> delta: $value     total: ${recordedTime.value}" }
    }
}
