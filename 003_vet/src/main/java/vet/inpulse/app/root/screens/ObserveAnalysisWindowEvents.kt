/*
 * Handles each analysis window event from the root view model. A bring-to-front event raises the
 * open ECG analysis window whose analysis id matches. An open event builds a new EcgAnalysisScreen
 * and launches it in its own window. The handling of each event is timed and logged, and for new
 * windows so is the time to build the screen. The declared return type is Nothing, so the collect
 * never returns normally and the caller must run it in a coroutine it can cancel.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisScreen
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface
import kotlin.time.measureTime
import kotlin.time.measureTimedValue

internal suspend fun CoroutineScope.observeAnalysisWindowEvents(
    viewModel: RootViewModel,
    logger: LoggerInterface,
    windowManager: WindowManager,
): Nothing = viewModel.analysisWindowEvents.collect { event ->
    val timeToLaunchAnalysisScreen = measureTime {
        when (event) {
            is AnalysisWindowEvent.BringToFront -> {
                // Find the window and bring it to front
                val windowId = windowManager.windows.value.firstOrNull {
                    // The smart cast from the `is` check makes analysisId readable. The first
                    // matching window in list order is the one raised.
                    it.screen is EcgAnalysisScreen && it.screen.analysisId == event.analysisId
                }?.id

                // Null means no open window shows this analysis. In that case only a warning is
                // logged and no window is opened.
                if (windowId != null) {
                    logger.d { "Bringing analysis window to front: ${event.analysisId}" }
                    windowManager.bringToFront(windowId)
                } else {
                    logger.w { "Window not found for analysis: ${event.analysisId}" }
                }
            }
            is AnalysisWindowEvent.OpenNew -> {
                val (screen, timeToCreateEcgAnalysisScreen) = measureTimedValue { EcgAnalysisScreen(event.analysisId) }
                logger.d { "Time to create analysis screen: $timeToCreateEcgAnalysisScreen" }
                logger.d { "Launching new analysis window. Analysis: ${event.analysisId}." }
                // Opens at this size and cannot be made smaller, height scaled by density: at density
                // 1.5 this is 600 by 400 dp.
                val size = DpSize(600.dp, 600.dp / currentDensity.density)
                windowManager.launchWindow(
                    screen = screen,
                    initialSize = size,
                    minimumSize = size,
                )
            }
        }
    }
    // Runs once per event, after that event has been handled.
    logger.d { "Time to launch analysis: $timeToLaunchAnalysisScreen" }
}
