/*
 * Handles each analysis window event by timing and logging it. BringToFront focuses the open
 * window whose EcgAnalysisScreen has the event's analysis id. OpenNew builds a new
 * EcgAnalysisScreen and launches a window for it.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import kotlin.time.measureTime
import kotlin.time.measureTimedValue

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisScreen
import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface

/**
 * Flow collector that opens or focuses analysis windows.
 */
internal class AnalysisWindowCollector(
    private val logger: LoggerInterface,
    private val windowManager: WindowManager,
) : FlowCollector<AnalysisWindowEvent> {
    /**
     * Applies an analysis window event to the supplied [windowManager].
     */
    override suspend fun emit(value: AnalysisWindowEvent) {
        // The timer spans the whole when, so the OpenNew total also includes screen construction,
        // which is timed separately below.
        val timeToLaunchAnalysisScreen = measureTime {
            when (value) {
                is AnalysisWindowEvent.BringToFront -> {
                    val windowId = windowManager.windows.value
                        .find {
                            // The type check runs first and short-circuits, so the explicit cast
                            // only runs on EcgAnalysisScreen instances.
                            it.screen is EcgAnalysisScreen &&
                                (it.screen as EcgAnalysisScreen).analysisId == value.analysisId
                        }
                        ?.id
                    if (windowId != null) {
                        logger.d { "Bringing analysis window to front: ${value.analysisId}" }
                        windowManager.bringToFront(windowId)
                    } else {
                        // With no matching window the event is only logged, and no window is
                        // opened.
                        logger.w { "Window not found for analysis: ${value.analysisId}" }
                    }
                }
                is AnalysisWindowEvent.OpenNew -> {
                    val screen = measureTimedValue { EcgAnalysisScreen(value.analysisId) }
                        .also { logger.d { "Time to create analysis screen: ${it.duration}" } }
                        .value
                    logger.d { "Launching new analysis window. Analysis: ${value.analysisId}." }
                    // Width is fixed at 600.dp, and height is 600.dp divided by the density
                    // factor, for example 300.dp at density 2; this size is also passed as
                    // minSize.
                    val size = DpSize(600.dp, (600.dp / currentDensity.density))
                    windowManager.launchWindow(
                        screen = screen,
                        size = size,
                        minSize = size,
                    )
                }
            }
        }
        logger.d { "Time to launch analysis: $timeToLaunchAnalysisScreen" }
    }
}
