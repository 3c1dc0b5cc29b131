package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface

/**
 * Flow collector that opens or focuses a recording acquisition window for each ref.
 */
internal class NewAcquisitionCollector(
    private val windowManager: WindowManager,
    private val logger: LoggerInterface,
) : FlowCollector<RecordRef> {
    /**
     * Launches or focuses the acquisition window associated with the received record ref.
     */
    override suspend fun emit(value: RecordRef) {
        // Focus existing window if this acquisition is already open.
        val refAcquisitionWindow = windowManager.windows.value
            .firstOrNull { (it.screen as? RecordAcquisitionScreen)?.recordRef == value }
        // Launch new window if focus wasn't necessary.
        if (refAcquisitionWindow == null) {
            logger.d { "Launching new acquisition window. Record: $value." }
            // Height is divided by the current density, so at density 2.0 the window is 600 by 400
            // dp.
            val size = DpSize(600.dp, (800.dp / currentDensity.density))
            // Minimum size equals the launch size, so the window cannot shrink below it.
            windowManager.launchWindow(
                screen = RecordAcquisitionScreen(value),
                size = size,
                minSize = size,
                centered = true,
                undecorated = true,
            )
        } else {
            logger.d { "Window for this acquisition is already open. Record: $value." }
            // Matching uses ref equality, so repeating a ref focuses the existing window instead
            // of opening a duplicate.
            windowManager.bringToFront(refAcquisitionWindow.id)
        }
    }
}
