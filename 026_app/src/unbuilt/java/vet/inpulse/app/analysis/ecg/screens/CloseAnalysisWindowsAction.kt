/*
 * No-argument function value that closes the analysis windows through closeAnalysisWindows, the
 * same helper CloseAfterSaveCollector calls, but without checking any flag.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

internal class CloseAnalysisWindowsAction(
    private val windowManager: WindowManager,
    private val windowController: WindowController,
) : () -> Unit {
    override fun invoke() {
        closeAnalysisWindows(
            windowManager = windowManager,
            windowController = windowController,
        )
    }
}
