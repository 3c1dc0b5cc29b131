package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface

/**
 * Collects analysis window events from [viewModel] and applies them to [windowManager].
 */
internal suspend fun collectAnalysisWindowEvents(
    viewModel: RootViewModel,
    logger: LoggerInterface,
    windowManager: WindowManager,
) = viewModel.analysisWindowEvents.collect(AnalysisWindowCollector(logger, windowManager))
