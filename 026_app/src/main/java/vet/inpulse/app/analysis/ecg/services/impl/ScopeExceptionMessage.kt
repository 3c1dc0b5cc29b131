/*
 * Lazily builds the log text for an uncaught coroutine scope exception.
 */
package vet.inpulse.app.analysis.ecg.services.impl

internal class ScopeExceptionMessage(val throwable: Throwable) : () -> String {
    /**
     * A null message prints as "null".
     */
    override fun invoke(): String = "Uncaught exception in EcgAnalysisService scope: ${throwable.message}"
}
