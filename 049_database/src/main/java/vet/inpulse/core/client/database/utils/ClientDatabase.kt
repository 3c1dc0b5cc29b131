package vet.inpulse.core.client.database.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Single-threaded dispatcher, so database work submitted through it runs one operation at a time.
 */
object ClientDatabase {
    /**
     * The [CoroutineDispatcher] for database I/O operations.
     */
    var dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
}
