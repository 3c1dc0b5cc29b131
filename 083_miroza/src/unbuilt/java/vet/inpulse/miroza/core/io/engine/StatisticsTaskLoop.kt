/*
 * Runs the engine's statisticsTask with a 250-millisecond argument, suspending until it returns.
 */
package vet.inpulse.miroza.core.io.engine

import kotlin.time.Duration.Companion.milliseconds

internal suspend fun ThreadedCommunicationEngine.runStatisticsTask() {
    statisticsTask(250.milliseconds)
}
