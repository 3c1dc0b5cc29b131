package vet.inpulse.core.client.acquisition.persistence.internal

import java.io.Closeable
import kotlinx.coroutines.coroutineScope

/**
 * Runs the write action inside coroutineScope, so this call returns only after any child
 * coroutines it launches finish.
 */
internal suspend fun <E> Closeable.writeBatch(
    batch: List<E>,
    writeAction: suspend Closeable.(List<E>) -> Unit,
) {
    // The whole batch is handed to the write action in a single call
    coroutineScope { writeAction(this@writeBatch, batch) }
}
