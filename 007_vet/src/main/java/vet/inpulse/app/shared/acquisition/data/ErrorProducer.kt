/*
 * Contract that pairs a stream of non-null errors with a method that emits one.
 */
package vet.inpulse.app.shared.acquisition.data

import kotlinx.coroutines.flow.Flow

interface ErrorProducer<ErrorType : Any> {
    val errors: Flow<ErrorType>
    fun emitError(error: ErrorType)
}
