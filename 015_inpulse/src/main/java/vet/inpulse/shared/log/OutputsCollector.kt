/*
 * Keeps one coroutine per logger output in the latest emitted list. Each new output's job opens
 * it, passes on messages from the shared log stream that its filter accepts, and closes it on
 * exit. Outputs missing from a later list are cancelled and removed from the shared jobs map.
 */
package vet.inpulse.shared.log

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import vet.inpulse.shared.log.InpulseLogger.LoggerOutputData

internal class OutputsCollector(
    private val jobs: MutableMap<LoggerOutputData, Job>,
    private val scope: CoroutineScope
): FlowCollector<List<LoggerOutputData>> {
    override suspend fun emit(value: List<LoggerOutputData>) {
        value.forEach {
            // The check uses LoggerOutputData equality, so an equal entry emitted again keeps its
            // running job.
            if (!this.jobs.containsKey(it)) {
                val job = scope.launch(it.dispatcher) {
                    try {
                        it.output.open()

                        InpulseLogger.logStream.collect { message ->
                            if (it.filter.shouldLog(message)) it.output.output(message)
                        }
                    } catch (e: Exception) {
                        // Cancellation propagates; any other failure just ends this output
                        if (e is CancellationException) throw e
                    } finally {
                        it.output.close()
                    }
                }
                jobs[it] = job
            }
        }

        // filterNot builds a copy first, so removing entries from jobs below does not change the
        // map being iterated.
        jobs.filterNot { value.contains(it.key) }
            .forEach {
                jobs.remove(it.key)?.cancel()
            }
    }
}
