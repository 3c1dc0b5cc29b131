package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface

/**
 * Suspends for the life of the newAcquisitions flow, handling each record reference in order.
 */
internal suspend fun CoroutineScope.observeNewAcquisitions(
    viewModel: RootViewModel,
    windowManager: WindowManager,
    logger: LoggerInterface,
): Nothing = viewModel.newAcquisitions.collect { ref ->
    // Reuse an already open window for the same record
    val refAcquisitionWindow = windowManager.windows.value.firstOrNull {
        val candidateScreen = it.screen
        (candidateScreen as? RecordAcquisitionScreen)?.recordRef == ref
    }
    // A match means at most one window per record: repeated events only refocus it.
    if (refAcquisitionWindow != null) {
        logger.d { "Window for this acquisition is already open. Record: $ref." }
        windowManager.bringToFront(refAcquisitionWindow.id)
    } else {
        logger.d { "Launching new acquisition window. Record: $ref." }
        // The window opens at this size and cannot be made smaller; the height is divided by
        // density, so at density 2.0 it is 400 dp.
        val size = DpSize(600.dp, 800.dp / currentDensity.density)
        windowManager.launchWindow(
            screen = RecordAcquisitionScreen(ref),
            initialSize = size,
            minimumSize = size,
        )
    }
}
