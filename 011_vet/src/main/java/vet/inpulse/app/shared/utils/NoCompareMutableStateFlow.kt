package vet.inpulse.app.shared.utils

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Custom MutableStateFlow that doesn't compare [MutableStateFlow.value].
 * Allow to update value forcing emitting in subscribers.
 *
 * Useful to launch updates like toggles, that don't have a concrete value, just updating the last one
 *
 * example1: (Send the last sync to updateChat flow)
 * ```
 *     private fun syncDocuments() {
 *         _updateChats.tryEmit(null)
 *     }
 *
 *     updateChats.onEach {
 *         refreshData()
 *     }.launchIn(viewModelScope)
 * ```
 *
 * example2: (Show/hide state value)
 * ```
 *      private val _showCloseConfirmationDialog = NoCompareMutableStateFlow(false)
 *
 *      fun showCloseConfirmationDialog() {
 *          _showCloseConfirmationDialog.update { true }
 *      }
 *
 *      fun hideCloseConfirmationDialog() {
 *          _showCloseConfirmationDialog.update { false }
 *      }
 * ```
 *
 */
class NoCompareMutableStateFlow<T : Any?>(initialValue: T) : MutableStateFlow<T> {
    /**
     * Replay of one gives each new collector the latest emission. DROP_OLDEST keeps tryEmit from
     * failing while a subscriber has not yet taken it; a slow subscriber gets the latest value.
     */
    private val innerFlow: MutableSharedFlow<T> = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override var value: T = initialValue
        set(value) {
            // Emit value to all subscribers; with DROP_OLDEST tryEmit always succeeds.
            innerFlow.tryEmit(value)

            // Set only after the emission is accepted. Equal values are emitted again, unlike a
            // standard MutableStateFlow.
            field = value
        }

    /**
     * emit and tryEmit reach collectors without updating value.
     */
    override suspend fun emit(value: T) = innerFlow.emit(value)

    override fun tryEmit(value: T) = innerFlow.tryEmit(value)

    override val subscriptionCount: StateFlow<Int>
        get() = innerFlow.subscriptionCount

    @ExperimentalCoroutinesApi
    override fun resetReplayCache() = innerFlow.resetReplayCache()

    override val replayCache: List<T>
        get() = innerFlow.replayCache

    override fun compareAndSet(expect: T, update: T): Boolean {
        // NOTE: 'expect' is ignored for our special purpose.
        value = update
        // Always true, so update loops end after one pass.
        return true
    }

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        innerFlow.collect(collector)
    }
}
