/*
 * Builds a coroutine scope for device locator work on the app IO dispatcher, logging any uncaught
 * exception under the given logger name.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import vet.inpulse.app.AppDispatchers
import vet.inpulse.miroza.core.log.mirozaLogModule

fun deviceLocatorCoroutineScope(loggerName: String): CoroutineScope {
    val handler = CoroutineExceptionHandler { _, exception ->
        mirozaLogModule
            .getLogger(loggerName)
            .e(exception) { "Uncaught exception in device locator scope: ${exception.message}" }
    }
    // SupervisorJob keeps one failed child from cancelling its siblings.
    return CoroutineScope(SupervisorJob() + AppDispatchers.io + handler)
}
