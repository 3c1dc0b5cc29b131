/*
 * Collects the view model's close-app flow while it runs, asking the window manager to close the
 * application on each true value.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager

internal class WindowCloseRequestsJob(
    private val viewModel: RootViewModel,
    private val windowManager: WindowManager,
) {

    suspend operator fun invoke() {
        viewModel.mustCloseApp.collect(
            WindowCloseRequestCollector(windowManager)
        )
    }

}
