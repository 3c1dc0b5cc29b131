/*
 * Suspending effect that asks the given window controller to maximize its window.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.shared.window.WindowController

internal suspend fun CoroutineScope.maximizeWindowEffect(
    windowController: WindowController
) {
    windowController.maximize()
}
