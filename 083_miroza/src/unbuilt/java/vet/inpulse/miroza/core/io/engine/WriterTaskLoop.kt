/*
 * Delegates to the engine's writerTask and suspends until that task returns.
 */
package vet.inpulse.miroza.core.io.engine

internal suspend fun ThreadedCommunicationEngine.runWriterTask() {
    writerTask()
}
