/*
 * No-argument function value that calls toggleAnalysisThemeMode on the view model each time it
 * runs.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class ToggleAnalysisThemeModeAction(
    private val viewModel: EcgAnalysisViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAnalysisThemeMode()
    }
}
