/*
 * Suspends while collecting the must-close flow, requesting application close through the window
 * manager on every true value.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager

suspend fun observeMustCloseApp(
    viewModel: RootViewModel,
    windowManager: WindowManager,
) {
    viewModel.mustCloseApp.collect(WindowCloseCollector(windowManager))
}
