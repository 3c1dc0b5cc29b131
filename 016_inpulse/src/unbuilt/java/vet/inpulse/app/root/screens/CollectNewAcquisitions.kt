package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.shared.log.LoggerInterface

/**
 * Collects new acquisition window requests from [viewModel] and opens them in [windowManager].
 */
internal suspend fun collectNewAcquisitions(
    viewModel: RootViewModel,
    windowManager: WindowManager,
    logger: LoggerInterface,
) = viewModel.newAcquisitions.collect(NewAcquisitionCollector(windowManager, logger))
