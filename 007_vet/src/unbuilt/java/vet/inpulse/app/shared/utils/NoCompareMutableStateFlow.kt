package vet.inpulse.app.shared.utils

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State with MutableStateFlow but no comparison
 *
 * With StateFlow, it can be tricky to ensure that you aren't dropping elements that need to be
 * presented due to equality. If we use [MutableSharedFlow] with replay cache of 1, we do not drop any
 */
class NoCompareMutableStateFlow<T>(initialValue: T): MutableStateFlow<T> {
    /**
     * With replay of 1, new collectors get the latest value, and equal values are still delivered.
     */
    private val innerFlow = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override var value : T = initialValue
        set(value) {
            // With DROP_OLDEST the buffer never blocks tryEmit, so this loop succeeds on the
            // first attempt even when subscribers are slow.
            while (!innerFlow.tryEmit(value)) {
                // Retry until emitted
            }
            // Set after emitting, so reads return the old value until the emit lands.
            field = value
        }

    override val subscriptionCount: StateFlow<Int>
        get() = innerFlow.subscriptionCount

    /**
     * emit and tryEmit do not update value.
     */
    override suspend fun emit(value: T) = innerFlow.emit(value)

    @ExperimentalCoroutinesApi
    override fun resetReplayCache() = innerFlow.resetReplayCache()

    override fun tryEmit(value: T): Boolean = innerFlow.tryEmit(value)

    override val replayCache: List<T>
        get() = innerFlow.replayCache

    override suspend fun collect(collector: FlowCollector<T>): Nothing = innerFlow.collect(collector)

    /**
     * expect is ignored; this always assigns and returns true.
     */
    override fun compareAndSet(expect: T, update: T): Boolean {
        value = update
        return true
    }
}
