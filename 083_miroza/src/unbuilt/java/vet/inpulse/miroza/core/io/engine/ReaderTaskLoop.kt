/*
 * Delegates to the engine's readerTask and suspends until that task returns.
 */
package vet.inpulse.miroza.core.io.engine

internal suspend fun ThreadedCommunicationEngine.runReaderTask() {
    readerTask()
}
