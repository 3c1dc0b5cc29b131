/*
 * Wraps the parallel view model as an (EcgSpeed) -> Unit callback, so each invocation passes the
 * chosen speed straight to updateSpeed.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.shared.models.EcgSpeed

private class ParallelSpeed(
    private val viewModel: EcgAnalysisParallelViewModel,
) : (EcgSpeed) -> Unit {
    override fun invoke(speed: EcgSpeed) = viewModel.updateSpeed(speed)
}
