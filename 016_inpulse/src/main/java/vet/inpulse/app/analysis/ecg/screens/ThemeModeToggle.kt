/*
 * Zero-argument function object that toggles the view model's analysis theme mode on every
 * invocation.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class ThemeModeToggle(
  private val viewModel: EcgAnalysisViewModel
) : () -> Unit {
  override fun invoke() {
    viewModel.toggleAnalysisThemeMode()
  }
}
