/*
 * Wraps the controller's maximize call in a suspending function.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.shared.window.WindowController

suspend fun maximizeWindow(windowController: WindowController) {
    windowController.maximize()
}
