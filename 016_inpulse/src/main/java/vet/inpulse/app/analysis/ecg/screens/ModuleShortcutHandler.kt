/*
 * Maps the function keys to analysis modules in a fixed order: F1 MINI_HOLTER, F2 PARALLEL, F3
 * MORPHOLOGY, F4 HRV, F5 REPORT and F6 PDF. The handler is used as a plain (KeyEvent) -> Boolean.
 * A matched key selects the module on the view model and returns true to mark the event handled.
 * Any other key returns false and changes nothing.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class ModuleShortcutHandler(
  private val viewModel: EcgAnalysisViewModel
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean = when (event.key) {
    Key.F1 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.MINI_HOLTER)
      true
    }

    Key.F2 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.PARALLEL)
      true
    }

    Key.F3 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.MORPHOLOGY)
      true
    }

    Key.F4 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.HRV)
      true
    }

    Key.F5 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.REPORT)
      true
    }

    Key.F6 -> {
      viewModel.setSelectedModule(EcgAnalysisModules.PDF)
      true
    }

    else -> false
  }
}
