/*
 * Builds a coroutine dispatcher on one named thread, so work sent to it runs serially; closing the
 * dispatcher shuts its executor down.
 */
package vet.inpulse.miroza.core.io.engine

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

fun obtainCloseableCoroutineDispatcher(threadName: String): ExecutorCoroutineDispatcher {

    val scheduler =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r).apply {
                name = threadName
                // A daemon thread alone never keeps the JVM from exiting.
                isDaemon = true
            }
        }

    return scheduler.asCoroutineDispatcher()
}
