/*
 * Broadcasts errors through a shared flow: emitError posts without suspending, and collectors of
 * errors observe each one.
 */
package vet.inpulse.app.shared.acquisition.data

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class DefaultErrorProducer<ErrorType : Any> : ErrorProducer<ErrorType> {
    /**
     * Replays the newest error to late collectors and buffers two more, dropping the oldest when
     * full.
     */
    override val errors = MutableSharedFlow<ErrorType>(
        replay = 1,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override fun emitError(error: ErrorType) {
        errors.tryEmit(value = error)
    }
}
