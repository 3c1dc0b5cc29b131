/*
 * Sets the window title to a fixed name, a dash separator and a fixed version when run as a
 * suspend block in a coroutine scope.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.shared.window.WindowController

class UpdateWindowTitle(
    private val windowController: WindowController,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun CoroutineScope.invoke() {
        val appVersion = "26.1.0"
        val windowTitle = "INpulse One" + " - " + appVersion
        windowController.updateTitle(title = windowTitle)
    }
}
