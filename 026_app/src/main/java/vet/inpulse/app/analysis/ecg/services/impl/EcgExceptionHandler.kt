package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Provides a custom coroutine exception handler for the ECG analysis service.
 *
 * This class ensures that uncaught exceptions within the service's coroutine scope are logged.
 *
 * @property service The parent service instance whose logger will be utilized for error reporting.
 */
public class EcgExceptionHandler(private val service: EcgAnalysisServiceImpl): AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Registered under the CoroutineExceptionHandler key, so it only sees exceptions that no
     * coroutine caught. It logs without rethrowing, and the failed coroutine stays cancelled.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        service.logger.e(exception, ScopeExceptionMessage(exception))
    }
}
